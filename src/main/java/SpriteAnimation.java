/**
 * Runs one or two AnimationData animations as channels, each keeping its own frame index, timer
 * and finished flag in this object. updateChannel passes a channel's saved state to
 * AnimationData.setAnim, then reads the finished flag, frame index and timer back from
 * AnimationData for that id. start points channel 0 at the given id and, when channelCount is
 * non-zero, points channel 1 at the id plus channelCount, clearing both; update and paint then
 * handle both channels. setChannels picks channelCount at random below range, and start reads it,
 * so setChannels comes first to set up the second channel.
 */
public final class SpriteAnimation {
   public byte mode;
   private byte channelCount;
   public int offset;
   private int[] frames;
   private int[] frameIndex;
   private boolean[] finished;
   private int[] timers;

   public SpriteAnimation() {
      this.frames = new int[2];
      this.frameIndex = new int[2];
      this.finished = new boolean[2];
      this.timers = new int[2];
      this.mode = 0;
      this.offset = 0;
   }

   public final void update() {
      this.updateChannel(0);
      if (this.channelCount != 0) {
         this.updateChannel(1);
      }

   }

   public final void shift(int dx, int dy) {
      this.offset += dx;
   }

   public final void paint(SpriteSheet sheet, int x, int y) {
      AnimationData.drawAnimMode(sheet, this.frames[0], this.frameIndex[0], x, y, 0);
      if (this.channelCount != 0) {
         AnimationData.drawAnimMode(sheet, this.frames[1], this.frameIndex[1], x, y, 0);
      }

   }

   public final void updateChannel(int channel) {
      AnimationData.setAnim(this.frames[channel], this.finished[channel], this.frameIndex[channel], this.timers[channel], false);
      this.finished[channel] = AnimationData.isStopped(this.frames[channel]);
      this.frameIndex[channel] = AnimationData.getFrameIndex(this.frames[channel]);
      this.timers[channel] = AnimationData.getTimer(this.frames[channel]);
   }

   public final void reset() {
      this.finished[0] = false;
      this.finished[1] = false;
   }

   public final void start(int animId) {
      this.frames[0] = animId;
      this.timers[0] = 0;
      this.frameIndex[0] = 0;
      if (this.channelCount != 0) {
         this.frames[1] = animId + this.channelCount;
         this.timers[1] = 0;
         this.frameIndex[1] = 0;
      }

      this.reset();
   }

   public final void setChannels(int range) {
      this.channelCount = (byte)GameView.nextRandom(range);
   }
}
