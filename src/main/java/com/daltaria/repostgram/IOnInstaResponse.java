/*
 * Callback for a post fetch: the parsed post, or onError when the fetch fails.
 */
package com.daltaria.repostgram;

public interface IOnInstaResponse {

    void onResponse(InstaObjectData instaObjectData);

    void onError();
}
