/**
 * Holds the seven sound ids: initSounds assigns each a fixed value and loads it through the
 * application's SoundManager, so it must run before playSound, since the fields stay 0 until then.
 * playSound forwards an id to that manager with the argument 1.
 */
final class SoundEffects {
   public static int SOUND_DEAL;
   public static int SOUND_FLIP;
   public static int SOUND_PICK;
   public static int SOUND_STOCK;
   public static int SOUND_MOVE;
   public static int SOUND_DROP;
   public static int SOUND_AUTO;

   public static final boolean initSounds() {
      SOUND_DEAL = -2147483575;
      SOUND_FLIP = -2147483574;
      SOUND_PICK = -2147483573;
      SOUND_STOCK = -2147483572;
      SOUND_MOVE = -2147483571;
      SOUND_DROP = -2147483570;
      SOUND_AUTO = -2147483569;
      SoundManager sound = Sol4p.getInstance().sound;
      sound.loadSound(SOUND_DEAL);
      sound.loadSound(SOUND_FLIP);
      sound.loadSound(SOUND_PICK);
      sound.loadSound(SOUND_STOCK);
      sound.loadSound(SOUND_MOVE);
      sound.loadSound(SOUND_DROP);
      sound.loadSound(SOUND_AUTO);
      return true;
   }

   public static final void playSound(int sound) {
      Sol4p.getInstance().sound.playSound(sound, 1);
   }
}
