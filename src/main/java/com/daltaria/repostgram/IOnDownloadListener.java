/*
 * Callback for a download request: onSuccess with a stored file, or onError on failure.
 */
package com.daltaria.repostgram;

import java.io.File;

public interface IOnDownloadListener {

    void onSuccess(File file);

    void onError();
}
