package com.elverel.domain.licensing.client;

/**
 * The licensing of the local machine. The host hands in its implementation, as the bean
 * "serverProductKeyService".
 */
public interface ILicensingClientLocalMachine {
}
