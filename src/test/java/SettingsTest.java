/*
 * Swaps MicroEmulator's device for a proxy that counts vibrate calls and forwards every call to
 * the real device, then opens Settings (scene 4) twice. On the first visit both labels flip at
 * once, but GameEffect records 1 (sound) and 2 (vibration) keep their first byte until the right
 * soft key writes it. On the second visit, turning vibration on vibrates once while its record
 * still waits for the confirm. The real device is put back at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Job 13: selecting Sound or Vibration only flips its label; the right soft key saves both to
 * GameEffect; turning vibration on vibrates once.
 */
public class SettingsTest {

	/**
	 * Static so that the anonymous handler can count into it.
	 */
	static int vibrations;

	@Test
	public void flipsApplyOnConfirmAndVibrationOnVibrates() throws Exception {
		Game.start();
		Game.toMainMenu();
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if(method.getName().equals("vibrate")) {
							++vibrations;
						}
						// Every call, vibrate included, still reaches the real device.
						return method.invoke(device, args);
					}
				}));
		for(int i = 0; i < 3; ++i) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(4, Game.scene());
		// The labels show the current state: sound was answered No at the prompt, and vibration
		// starts on.
		assertEquals("Sound Off", MenuScreen.items[0]);
		assertEquals("Vibration On", MenuScreen.items[1]);
		Game.press(-5);
		Game.press(-2);
		Game.press(-5);
		assertEquals("Sound On", MenuScreen.items[0]);
		assertEquals("Vibration Off", MenuScreen.items[1]);
		assertEquals(0, Game.record("GameEffect", 1)[0]);
		assertEquals(1, Game.record("GameEffect", 2)[0]);
		Game.press(-7);
		assertEquals(3, Game.scene());
		assertEquals(1, Game.record("GameEffect", 1)[0]);
		assertEquals(0, Game.record("GameEffect", 2)[0]);
		assertTrue(SoundManager.isSoundOn());
		assertFalse(SoundManager.isVibrationOn());
		assertEquals(0, vibrations);

		for(int i = 0; i < 3; ++i) {
			Game.press(-2);
		}
		Game.press(-5);
		assertEquals(4, Game.scene());
		Game.press(-2);
		Game.press(-5);
		assertEquals("Vibration On", MenuScreen.items[1]);
		assertEquals(1, vibrations);
		assertEquals(0, Game.record("GameEffect", 2)[0]);
		Game.press(-7);
		assertEquals(1, Game.record("GameEffect", 2)[0]);
		assertTrue(SoundManager.isVibrationOn());
		DeviceFactory.setDevice(device);
	}
}
