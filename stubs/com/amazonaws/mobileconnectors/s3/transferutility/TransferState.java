// Stand-in for the AWS S3 TransferUtility transfer states: the ones the local copy reports.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
