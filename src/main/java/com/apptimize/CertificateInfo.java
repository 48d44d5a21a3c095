/*
 * Wraps one X.509 certificate and prints it as its subject's distinguished name.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

class CertificateInfo {
    final X509Certificate certificate;

    CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // Only the subject is printed; two certificates with the same subject print identically.
        return certificate.getSubjectX500Principal().getName();
    }
}
