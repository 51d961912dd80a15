package ca.dalviro.android;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeScreenTest extends AppTest {

    @Test
    public void homeStarts() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> true);
    }
}
