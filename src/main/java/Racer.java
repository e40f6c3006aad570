import javax.microedition.lcdui.Graphics;

/**
 * One rider on the course: the player in cars[0], rivals in the other slots. RaceGame supplies the
 * world, the collisions and the combo bookkeeping; the rider keeps its own physics, controls,
 * animation states and drawing.
 */
public final class Racer {
  // First image id of each rider's three sheets; index 4 is the photo subject of event 9.
  public static final int[] spriteBase = {21, 24, 27, 30, 33};

  public int character;
  public int x, lastX;
  public int distance, lastDistance;
  public int height, lastHeight, groundHeight;
  public int verticalSpeed;
  public int speed, maxSpeed, sideSpeed;
  public int charge;
  public int state, savedState, stateTimer;
  public boolean airborne, launched, bounced, landed;
  public int layer;
  public int cameraLift;
  public int screenX, screenY, shadowY, shadowSize;
  public boolean visible;
  public int rank;
  public boolean isPlayer;
  public int trickDisplay, lastTrick;
  public int gauge;
  public int health, stunTimer;
  public int ringFrom, ringTo;

  public Racer() {
  }

  public void reset(int slot) {
    isPlayer = slot == 0;
    distance = lastDistance = RaceGame.playTime;
    x = lastX = 0;
    speed = 0;
    state = 0;
    airborne = launched = bounced = landed = false;
    lastTrick = -1;
    health = 3;
  }

  public void update() {
  }

  public void updateScreen() {
  }

  public void draw(Graphics g) {
  }

  public void drawOnTrack(Graphics g) {
  }

  public void crash() {
  }

  public void slowDown() {
  }

  public void setAnimation(int animation, int frame) {
  }
}
