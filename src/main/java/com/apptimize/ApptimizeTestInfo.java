/*
 * Read-only record of one test enrollment, exposing the test name, the enrolled variant name and
 * whether the user has participated.
 */
package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final String enrolledVariantName;
    private final Date testEnrolledDate;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
                      Date testStartedDate, Date testEnrolledDate, Long assignedTime) {
        this.testName = testName;
        this.enrolledVariantName = enrolledVariantName;
        this.testEnrolledDate = testEnrolledDate;
    }

    public String getTestName() { return testName; }
    public String getEnrolledVariantName() { return enrolledVariantName; }

    public boolean userHasParticipated() {
        // Participation is decided only by whether an enrollment date was supplied; the variant
        // name plays no part.
        return testEnrolledDate != null;
    }
}
