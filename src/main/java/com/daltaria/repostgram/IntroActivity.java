/*
 * Shows a four-step walkthrough built on the intro library: copy a post's share link in Instagram,
 * come back here, tap Preview, then save or repost. Every slide is built the same way and carries
 * a message button labelled "Close" whose click finishes the activity. The guide can therefore be
 * left from any step, and control returns to whichever screen started it.
 */
package com.daltaria.repostgram;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

public class IntroActivity extends MaterialIntroActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // addSlide pairs each built fragment with a button behaviour. Colours are passed as
        // resource ids. The first three slides use the platform's transparent colour as their
        // background.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(android.R.color.transparent)
                .buttonsColor(R.color.colorLink)
                .image(R.drawable.step1)
                .title("Step 1")
                .description("Open Instagram Application and tap on \"...\" button")
                .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // finish() ends the whole walkthrough, not just the current slide, so a
                        // tap on Close skips any remaining steps.
                        IntroActivity.this.finish();
                    }
                }, "Close"));

        addSlide(new SlideFragmentBuilder()
                .backgroundColor(android.R.color.transparent)
                .buttonsColor(R.color.colorLink)
                .image(R.drawable.step2)
                .title("Step 2")
                .description("Tap on \"Copy Share URL\" button")
                .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntroActivity.this.finish();

                    }
                }, "Close"));

        addSlide(new SlideFragmentBuilder()
                .backgroundColor(android.R.color.transparent)
                .buttonsColor(R.color.colorLink)
                .image(R.drawable.step3)
                .title("Step 3")
                .description("Come back to Repostgram and tap on \"Preview\" button")
                .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        IntroActivity.this.finish();
                    }
                }, "Close"));
        // Only this last slide takes a background colour resource of its own instead of the
        // transparent one.
        addSlide(new SlideFragmentBuilder()
                .backgroundColor(R.color.bg_help)
                .buttonsColor(R.color.colorLink)
                .image(R.drawable.step4)
                .title("Step 4")
                .description("Finally tap on \"Save \" or \"Repost\" button ")
                .build(),
                new MessageButtonBehaviour(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        IntroActivity.this.finish();
                    }
                }, "Close"));
    }

}
