import static org.junit.Assert.*;

import org.junit.Test;

public class StringsTest
{
  @Test
  public void loadFillsTheTableAndExpandsTokens() throws Exception
  {
    Host.start();
    Strings.init();
    Strings.load();
    assertEquals("FAULT", Strings.get(140));
    assertEquals("ROUND %", Strings.get(113));
    // @U, @D and @F name the keys 2, 8 and 5.
    assertEquals("2 8 MOVE   5 SELECT", Strings.get(16));
    // An empty entry reads as one space.
    assertEquals(" ", Strings.get(142));
  }
}
