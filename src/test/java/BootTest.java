import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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

	/** A menu table with more checks than panels (src/test/resources/checks.txt) loads, each check with its pair. */
	@Test
	public void loadsATableWithMoreChecksThanPanels() throws Exception {
		Game.boot();
		DCScissors table = new DCScissors();
		Field instance = BaseCanvas.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, Game.canvas);
		Method loadState = DCScissors.class.getDeclaredMethod("loadState", int.class, GameMenu.class);
		loadState.setAccessible(true);
		loadState.invoke(table, 65553, DCScissors.gameView);
		Field pairs = DCScissors.class.getDeclaredField("tertiaryPairs");
		pairs.setAccessible(true);
		assertEquals(1, ((int[][]) pairs.get(table))[1][1]);
	}
}
