// Stand-in for the AWS S3 object metadata: holds the content type given for an upload.
package com.amazonaws.services.s3.model;

public class ObjectMetadata {
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
