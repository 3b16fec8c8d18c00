// Stand-in for agency.tango.materialintroscreen (no registry serves it), written from IntroActivity's calls alone.
// Shows one slide at a time, its message button, and Back and Next buttons between the slides.
package agency.tango.materialintroscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends Activity {

    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> behaviours = new ArrayList<>();
    private int position;

    private LinearLayout root;
    private ImageView image;
    private TextView title;
    private TextView description;
    private Button message;
    private Button back;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides are drawn as one vertical column of plain views and change only through the Back
        // and Next buttons, with no swiping or page indicator as in the library's paging screen.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(this);
        title = new TextView(this);
        description = new TextView(this);
        message = new Button(this);
        back = new Button(this);
        back.setText("Back");
        next = new Button(this);
        next.setText("Next");
        for (View view : new View[]{image, title, description, message, back, next}) {
            root.addView(view);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlide(position - 1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSlide(position + 1);
            }
        });
        setContentView(root);
    }

    public void addSlide(SlideFragment slide, MessageButtonBehaviour behaviour) {
        slides.add(slide);
        behaviours.add(behaviour);
        showSlide(position);
    }

    private void showSlide(int index) {
        position = index;
        SlideFragment slide = slides.get(index);
        root.setBackgroundColor(getColor(slide.backgroundColor));
        image.setImageResource(slide.image);
        title.setText(slide.title);
        description.setText(slide.description);
        message.setText(behaviours.get(index).messageButtonText);
        message.setOnClickListener(behaviours.get(index).clickListener);
        for (Button button : new Button[]{message, back, next}) {
            button.setBackgroundColor(getColor(slide.buttonsColor));
            button.setTextColor(0xFFFFFFFF);
        }
        back.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        next.setVisibility(index < slides.size() - 1 ? View.VISIBLE : View.GONE);
    }
}
