/*
 * Switches the game between screens by scene number, keeping one shared GameData and a 20-slot
 * screen array. setScene builds a fresh screen for the scene and calls start on it. Scenes 0 to 10
 * and 19 all get a MenuScreen, and scenes 12 to 17 each get their own class. busyState decides
 * whether the old screen is dropped and whether the new one is rebuilt.
 */
import javax.microedition.midlet.MIDlet;

public final class SceneManager extends GameView {
   private GameData gameData;
   public byte busyState = 0;

   public SceneManager(MIDlet midlet, byte sceneId, short imageCount, short soundCount) {
      super(midlet, imageCount, soundCount);
      this.gameData = new GameData();
      this.screens = new GameScreen[20];
      this.setScene(sceneId);
      AnimationData.loadData();
   }

   public final synchronized void setScene(byte sceneId) {
      // In state 1 the outgoing screen stays in its slot and the state becomes 3; otherwise the
      // slot is cleared before a collection is requested.
      if (this.busyState != 1) {
         this.screens[this.currentScreen] = null;
         System.gc();
      } else {
         this.busyState = 3;
      }

      this.currentScreen = sceneId;
      if (this.busyState != 2) {
         switch(sceneId) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 19:
            this.screens[sceneId] = new MenuScreen(this, this.gameData);
            break;
         case 12:
            this.screens[sceneId] = new SkillMenuScreen(this, this.gameData);
            break;
         case 13:
            this.screens[sceneId] = new CodeGuessScreen(this, this.gameData);
            break;
         case 14:
            this.screens[sceneId] = new SlideTackleScreen(this, this.gameData);
            break;
         case 15:
            this.screens[sceneId] = new PenaltyScreen(this, this.gameData);
            break;
         case 16:
            this.screens[sceneId] = new SoccerMatchScreen(this, this.gameData);
            break;
         case 17:
            this.screens[sceneId] = new FreeKickScreen(this, this.gameData);
         case 11:
         case 18:
         }

         System.gc();
      }

      // In state 2 only scene 12 is rebuilt, and other scenes start whatever their slot already
      // holds; scenes 11 and 18 do this in every state.
      if (this.busyState == 2) {
         switch(sceneId) {
         case 12:
            this.screens[sceneId] = new SkillMenuScreen(this, this.gameData);
            System.gc();
         default:
         }
      }

      this.screens[sceneId].start();
   }
}
