// Stand-in for agency.tango.materialintroscreen (no registry serves it), written from IntroActivity's calls alone.
// One slide's colours (resource ids), image, title and description.
package agency.tango.materialintroscreen;

public class SlideFragment {

    int backgroundColor;
    int buttonsColor;
    int image;
    String title;
    String description;
}
