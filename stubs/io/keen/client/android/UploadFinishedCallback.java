// Stand-in for Keen IO's Android client UploadFinishedCallback (not served by any registry): told when an upload of queued events is over.
package io.keen.client.android;

public interface UploadFinishedCallback {

    void callback();
}
