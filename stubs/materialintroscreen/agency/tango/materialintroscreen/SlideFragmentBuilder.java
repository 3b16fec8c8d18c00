// Stand-in for agency.tango.materialintroscreen (no registry serves it), written from IntroActivity's calls alone.
package agency.tango.materialintroscreen;

public class SlideFragmentBuilder {

    private final SlideFragment slide = new SlideFragment();

    public SlideFragmentBuilder backgroundColor(int colorRes) {
        slide.backgroundColor = colorRes;
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int colorRes) {
        slide.buttonsColor = colorRes;
        return this;
    }

    public SlideFragmentBuilder image(int drawableRes) {
        slide.image = drawableRes;
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        slide.title = title;
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        slide.description = description;
        return this;
    }

    /**
     * Returns the same slide on every call, while the library's build makes a new one.
     */
    public SlideFragment build() {
        return slide;
    }
}
