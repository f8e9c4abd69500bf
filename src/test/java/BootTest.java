import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	/** Intro, splash, sound prompt (Yes), then the main menu with its visible items. */
	@Test
	public void bootsToTheMainMenu() throws Exception {
		Game.boot();
		assertEquals(0, Game.state());
		MenuPanel menu = GameMenu.currentPanel;
		assertEquals(0, menu.type);
		assertEquals(1, menu.selectedIndex);
		Game.press(Game.DOWN);
		assertEquals(3, menu.selectedIndex);
		assertEquals(1, menu.getItemState(0));
	}
}
