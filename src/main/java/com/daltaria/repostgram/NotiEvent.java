/*
 * Immutable title and body of a notification, posted on EventBus and shown by ActivityBase as an
 * alert's title and message.
 */
package com.daltaria.repostgram;

public class NotiEvent {

    private final String title;
    private final String body;

    public NotiEvent(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
