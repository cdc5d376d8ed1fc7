package com.elverel.domain.licensing;

/**
 * A license's expiration. It is read through toString, which renders "trial", "permanent" or a date.
 */
public interface ILicensingExpiration {
}
