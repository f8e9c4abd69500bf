import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOffTest {
	/** No at the sound prompt turns both channels off and goes on to the main menu. */
	@Test
	public void noTurnsTheSoundOff() throws Exception {
		Game.start("scissors.jad");
		Game.press(Game.DOWN);
		Game.pressUntil(Game.FIRE, 0);
		assertEquals(0, ResourceManager.getVolume());
	}
}
