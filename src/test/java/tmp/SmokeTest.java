package tmp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void res() {
    assertEquals("English Dost", RuntimeEnvironment.getApplication().getString(com.torrenia.englishdost2.R.string.app_name));
    new android.support.v7.widget.RecyclerView(RuntimeEnvironment.getApplication());
  }
}
