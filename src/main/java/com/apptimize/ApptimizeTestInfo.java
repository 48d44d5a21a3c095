package com.apptimize;

import java.util.Date;

public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final Long cycle;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
                      Date testStartedDate, Date testEnrolledDate, Long cycle) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.cycle = cycle;
    }

    public String getTestName() { return testName; }
    public Long getTestId() { return testId; }
    public String getEnrolledVariantName() { return enrolledVariantName; }
    public Long getEnrolledVariantId() { return enrolledVariantId; }
    public Date getTestStartedDate() { return testStartedDate; }
    public Date getTestEnrolledDate() { return testEnrolledDate; }
    public Long getCycle() { return cycle; }

    public boolean userHasParticipated() {
        return testEnrolledDate != null;
    }
}
