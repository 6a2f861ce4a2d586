/*
 * Plays sounds stored as MIDI or WAV resources through MMAPI, with one Player per sound id, and
 * keeps the sound and vibration switches in a record store named GameEffect. A request passes
 * through static fields: queue records it and starts a thread on the single instance. That
 * thread's run copies the request, stops and releases the current player, and starts the requested
 * one, creating it when needed. Only one id is current at a time, because starting either kind
 * releases the other kind's player and clears its id. The constructor must run first, since it
 * creates the arrays and sets instance and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {
   private static boolean soundOn = true;
   private static boolean vibrationOn = true;
   private static boolean backlightOn = true;
   private static Player[] players;
   /**
    * Ids of the WAV and MIDI sounds last started, or -1; after each run at most one of them is
    * set.
    */
   private static int wavPlayerId = -1;
   private static int midPlayerId = -1;
   private static int pendingId;
   private static boolean pendingLoop;
   /**
    * Kind last requested for each id, 0 for MIDI and 1 for WAV; stop uses it to choose which
    * current id to compare.
    */
   private static byte[] pendingType;
   /**
    * True from a queue call until run has copied the request.
    */
   private static boolean busy = false;
   private static SoundManager instance;
   private static Display display;

   public SoundManager(short count, Display display) {
      players = new Player[count];
      SoundManager.display = display;
      pendingType = new byte[count];
      loadSettings();
      instance = this;
   }

   public static final void createPlayer(int id, byte type) {
      try {
         switch(type) {
         case 0:
            // The resource is named by the id, so id 5 loads /5.mid; any failure leaves the slot
            // as it was.
            players[id] = Manager.createPlayer((instance.getClass()).getResourceAsStream((new StringBuffer("/")).append(id).append(".mid").toString()), "audio/midi");
            break;
         case 1:
            players[id] = Manager.createPlayer((instance.getClass()).getResourceAsStream((new StringBuffer("/")).append(id).append(".wav").toString()), "audio/x-wav");
         }
      } catch (Exception e) {
      }

   }

   private static void stopPlayer(Player player) throws Exception {
      // State 0 is Player.CLOSED, so closed players are skipped.
      if (player != null && player.getState() != 0) {
         player.stop();
      }

   }

   private static void releasePlayer(Player player) throws Exception {
      if (player != null && player.getState() != 0) {
         player.deallocate();
      }

   }

   public static final synchronized void play(int id, boolean loop) {
      if (soundOn) {
         // play always requests a MIDI player; WAV sounds need queue with type 1.
         queue(id, loop, (byte)0);
      }

   }

   // Playback runs on its own thread; waits until the previous request has been taken.
   public static final synchronized void queue(int id, boolean loop, byte type) {
      if (soundOn) {
         try {
            // Waits in 100 ms sleeps while holding the class lock, so other static synchronized
            // calls wait as well.
            while(busy) {
               Thread.sleep(100L);
            }

            busy = true;
            pendingLoop = loop;
            pendingId = id;
            pendingType[id] = type;
            (new Thread(instance)).start();
         } catch (Exception e) {
         }
      }

   }

   public static final synchronized void stop(int id) {
      try {
         // Only the current player of the id's recorded kind is stopped; other ids do nothing.
         switch(pendingType[id]) {
         case 0:
            if (midPlayerId == id) {
               stopPlayer(players[midPlayerId]);
            }
            break;
         case 1:
            if (wavPlayerId == id) {
               stopPlayer(players[wavPlayerId]);
            }
         }
      } catch (Exception e) {
      }

   }

   public static final void stopAll() {
      for(int i = 0; i < players.length; ++i) {
         if (players[i] != null) {
            stop(i);
         }
      }

   }

   // Vibrates once whatever the stored setting, so the settings screen can show the setting it is
   // about to switch on.
   public static final void vibrate() {
      try {
         display.vibrate(500);
      } catch (Exception e) {
      }

   }

   public static final void flashBacklight() {
      if (backlightOn) {
         display.flashBacklight(10000);
      }

   }

   private static void loadSettings() {
      // Record 1 holds the sound switch and record 2 the vibration switch, with non-zero meaning
      // on; the setters write the same values back.
      if (SaveStore.exists("GameEffect")) {
         byte[] soundFlag = SaveStore.readRecord("GameEffect", 1);
         byte[] vibrationFlag = SaveStore.readRecord("GameEffect", 2);
         setSoundOn(soundFlag[0] != 0);
         setVibrationOn(vibrationFlag[0] != 0);
      } else {
         // On first run both switches are stored as on, matching the static defaults.
         SaveStore.create("GameEffect");
         SaveStore.addRecord("GameEffect", new byte[]{1});
         SaveStore.addRecord("GameEffect", new byte[]{1});
      }

   }

   public static final boolean isSoundOn() {
      return soundOn;
   }

   public static final void setSoundOn(boolean on) {
      // The setting is saved before it takes effect; turning sound off also stops the current
      // player.
      SaveStore.setRecord("GameEffect", 1, new byte[]{(byte)(on ? 1 : 0)});
      soundOn = on;
      if (!on) {
         stopAll();
      }

   }

   public static final boolean isVibrationOn() {
      return vibrationOn;
   }

   public static final void setVibrationOn(boolean on) {
      SaveStore.setRecord("GameEffect", 2, new byte[]{(byte)(on ? 1 : 0)});
      vibrationOn = on;
   }

   public final synchronized void run() {
      // Takes its own copy of the request before busy lets the next one overwrite it.
      int pendingId = SoundManager.pendingId;
      boolean pendingLoop = SoundManager.pendingLoop;
      try {
         busy = false;
         // stopAll and the branches below stop and release the current player of either kind
         // before the new id becomes current.
         stopAll();
         switch(pendingType[pendingId]) {
         case 0:
            if (wavPlayerId != -1) {
               stopPlayer(players[wavPlayerId]);
               releasePlayer(players[wavPlayerId]);
               wavPlayerId = -1;
            }

            if (midPlayerId != -1) {
               stopPlayer(players[midPlayerId]);
               releasePlayer(players[midPlayerId]);
            }

            midPlayerId = pendingId;
            break;
         case 1:
            if (wavPlayerId != -1) {
               stopPlayer(players[wavPlayerId]);
               releasePlayer(players[wavPlayerId]);
            }

            if (midPlayerId != -1) {
               stopPlayer(players[midPlayerId]);
               releasePlayer(players[midPlayerId]);
               midPlayerId = -1;
            }

            wavPlayerId = pendingId;
         }

         // A player is recreated when missing or closed; a deallocated player is reused.
         if (players[pendingId] == null || players[pendingId].getState() == 0) {
            createPlayer(pendingId, pendingType[pendingId]);
         }

         if (players[pendingId] != null) {
            // 300 is PREFETCHED; prefetch also realizes an unrealized player.
            if (players[pendingId].getState() != 300) {
               players[pendingId].prefetch();
            }

            if (pendingLoop) {
               // A loop count of -1 repeats without end.
               players[pendingId].setLoopCount(-1);
            } else {
               players[pendingId].setLoopCount(1);
            }

            players[pendingId].start();
         }
      } catch (Exception e) {
      }

   }
}
