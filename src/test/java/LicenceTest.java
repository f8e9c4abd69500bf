import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With JAD property 10 the DRM stand-in offers a licence at boot and on the main menu, and refuses it. */
public class LicenceTest {
	@Test
	public void licenceIsOfferedAndRefused() throws Exception {
		Game.start("src/test/resources/drm.jad");
		Game.pressUntil(Game.FIRE, 60);
		Game.pressUntil(Game.FIRE, 0);
		assertEquals("item 0 is the licence offer", 0, GameMenu.currentPanel.getItemState(0));
		Game.open(7);
		assertEquals("with DRM: item 1, not item 0", "10", "" + GameMenu.currentPanel.getItemState(0) + GameMenu.currentPanel.getItemState(1));
		Game.pressUntil(Game.SOFT_RIGHT, 0);
		Game.open(0);
		assertEquals(62, Game.state());
		Game.pressUntil(Game.FIRE, 0);
	}
}
