import javax.microedition.midlet.MIDlet;

public final class SceneManager extends GameView {
   private GameData gameData;
   public byte busyState = 0;

   public SceneManager(MIDlet midlet, byte sceneId, short width, short height) {
      super(midlet, width, height);
      this.gameData = new GameData();
      this.scenes = new GameScreen[20];
      this.setScene(sceneId);
      AnimationData.loadData();
   }

   public final synchronized void setScene(byte sceneId) {
      if (this.busyState != 1) {
         this.scenes[this.sceneIndex] = null;
         System.gc();
      } else {
         this.busyState = 3;
      }

      this.sceneIndex = sceneId;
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
            this.scenes[sceneId] = new MenuScreen(this, this.gameData);
            break;
         case 12:
            this.scenes[sceneId] = new SkillMenuScreen(this, this.gameData);
            break;
         case 13:
            this.scenes[sceneId] = new CodeGuessScreen(this, this.gameData);
            break;
         case 14:
            this.scenes[sceneId] = new SlideTackleScreen(this, this.gameData);
            break;
         case 15:
            this.scenes[sceneId] = new PenaltyScreen(this, this.gameData);
            break;
         case 16:
            this.scenes[sceneId] = new SoccerMatchScreen(this, this.gameData);
            break;
         case 17:
            this.scenes[sceneId] = new FreeKickScreen(this, this.gameData);
         case 11:
         case 18:
         }

         System.gc();
      }

      if (this.busyState == 2) {
         switch(sceneId) {
         case 12:
            this.scenes[sceneId] = new SkillMenuScreen(this, this.gameData);
            System.gc();
         default:
         }
      }

      this.scenes[sceneId].start();
   }
}
