package com.ixvara.frameviedoview;

public final class R {
    public static final class string {
        public static final int slf4android_email_extra_text = 0x7f070051;
        public static final int slf4android_email_subject = 0x7f070052;
    }
}
