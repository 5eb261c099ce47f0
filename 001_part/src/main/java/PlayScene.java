/*
 * Runs one play stage: loadLevel pulls the stage into a GameScene and loads the HUD images, then
 * update, render and the key handlers drive it each frame. When GameState value 9 is 3, beginStage
 * enters step 30 and update feeds advanceStage, a timed state machine that shows a message, runs a
 * countdown with arrows, allows play, then shows a closing message and sets finished. The open
 * dialog is shared state: it freezes world updates and routes keys to paging, and closing it is
 * what releases the wait steps. loadLevel must return 0 before render or the key handlers run,
 * since they use the player it fetches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScene
{
  private GameScene world;
  private Player player;
  /**
   * Current step of advanceStage; 30 to 37 form the sequence reached from beginStage.
   */
  private int state;
  /**
   * Accumulates raw dt since the last step change; each step zeroes it when moving on, so every
   * delay counts from the step's start.
   */
  private int timer;
  /**
   * Whole thousands of timer during step 33 (timer/1000), selecting the arrow frame.
   */
  private int countHigh;
  /**
   * Remainder of timer within its thousand; shifted right by 5 it lowers the arrow by 0 to 31
   * pixels.
   */
  private int countLow;
  private int resultCode;
  /**
   * True while a DialogManager dialog is open; only a key press in handleKey clears it.
   */
  private boolean dialogShown = false;
  private Image healthIcon;
  private Image digitsImage;
  private Image gaugeImage;
  private Image arrowImage;
  private Font hudFont;
  public boolean finished;
  
  public PlayScene()
  {
    this.world = new GameScene();
    this.state = 0;
  }
  
  /**
   * Returns loadStage's result unchanged; the player and HUD resources are set only on 0.
   */
  public int loadLevel(int stage)
  {
    int result = this.world.loadStage(stage);
    if (result == 0)
    {
      this.player = this.world.getPlayer();
      this.healthIcon = ResourceLoader.loadImage(19);
      this.digitsImage = ResourceLoader.loadImage(8);
      this.gaugeImage = ResourceLoader.loadImage(10);
      this.arrowImage = ResourceLoader.loadImage(9);
      this.hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
    return result;
  }
  
  /**
   * Values of GameState value 9 other than 3 leave state as it was.
   */
  public void beginStage()
  {
    this.finished = false;
    switch (GameState.getIntValue(9))
    {
    case 3: 
      this.state = 30;
    }
  }
  
  public void update(int dt)
  {
    // In game states 8, 9 and 10 only the view transform advances and timer stands still, so step
    // waits are frozen.
    if ((GameState.getState() == 9) || 
      (GameState.getState() == 8) || 
      (GameState.getState() == 10))
    {
      this.world.updateTransform(dt);
      DialogManager.scroll(0);
      return;
    }
    // timer gets the raw dt before the clamp, so a frame of 4 adds 4 to timer but passes 10 to the
    // world and advanceStage.
    this.timer += dt;
    if (dt < 10) {
      dt = 10;
    }
    switch (GameState.getIntValue(9))
    {
    case 3: 
      advanceStage(dt);
    }
    // The world does not move while a dialog is open or during the countdown step 33.
    if ((!this.dialogShown) && (this.state != 23) && 
      (this.state != 33) && (this.state != 33)) {
      this.world.update(dt);
    }
  }
  
  public void render(Graphics g)
  {
    this.world.paint(g);
    drawHud(g);
    if (this.dialogShown)
    {
      // Forced every frame so the dialog overlay keeps repainting.
      GameState.redraw = true;
      DialogManager.paint(g);
      if ((this.state > 10) && (this.state < 20)) {
        g.drawImage(this.healthIcon, 16, 28, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  /**
   * countHigh 1 to 3 clips one 21x18 frame, number 3 - countHigh, from the arrow strip, so
   * countHigh 1 shows the frame at offset 42; countHigh 4 clips a 49-pixel region at offset 63; 0
   * and 5 draw nothing. The clip is left set until drawHud resets it next frame.
   */
  private void drawArrowIndicator(Graphics g, int countHigh, int countLow)
  {
    int cx = GameMIDlet.screenWidth >> 1;
    int cy = (GameMIDlet.screenHeight >> 2) + (countLow >> 5);
    if ((countHigh >= 1) && (countHigh < 4))
    {
      cx -= 10;
      cy -= 9;
      int frame = 3 - countHigh;
      g.setClip(cx, cy, 21, 18);
      g.drawImage(this.arrowImage, cx - frame * 21, cy, Graphics.TOP | Graphics.LEFT);
    }
    else if (countHigh == 4)
    {
      cx -= 24;
      cy -= 9;
      g.setClip(cx, cy, 49, 18);
      g.drawImage(this.arrowImage, cx - 63, cy, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  private void drawHud(Graphics g)
  {
    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    // Scales 60 pixels on a 176-wide screen to the actual width: 240 wide gives 14400/176 = 81.
    int barW = 60 * GameMIDlet.screenWidth / 176;
    // 16.16 fixed point with a direction length of 700 as full: length 350 gives 32768, half the
    // bar; anything faster caps at 65536.
    int speed = (int)(this.player.getDirection().length() * 65536.0F / 700.0F);
    if (speed > 65536) {
      speed = 65536;
    }
    drawGauge(g, 5, 10, barW, 8, 16726786, speed, false, true);
    // Drawn over the same bar without background, so flashLevel 1.0 covers the speed fill
    // completely.
    if (this.player.flashLevel > 0.0F) {
      drawGauge(g, 5, 10, barW, 8, 7536384, (int)(this.player.flashLevel * 65536.0F), false, false);
    }
    int combo = Effects.getBonusMeter();
    // An active bonus fills right-to-left at the right edge with its counter below at y 20 in a
    // 37-pixel panel; otherwise the counter takes the gauge row on a black panel barW wide.
    if (combo > 0)
    {
      drawGauge(g, GameMIDlet.screenWidth - (barW + 5), 10, barW, 8, 16702496, combo, true, true);
      int comboPoints = Effects.getBonusBarWidth();
      drawDigits(g, GameMIDlet.screenWidth - 5, 20, comboPoints, 0);
    }
    else
    {
      int score = Effects.getTimerBarWidth();
      drawDigits(g, GameMIDlet.screenWidth - 5, 10, score, barW);
    }
    g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    String chainText = Effects.getHudText(0);
    if (chainText != null)
    {
      g.setFont(this.hudFont);
      g.setColor(0);
      g.drawString(chainText, 5, 20, Graphics.TOP | Graphics.LEFT);
    }
    String pointsText = Effects.getHudText(1);
    if (pointsText != null)
    {
      g.setFont(this.hudFont);
      g.setColor(0);
      g.drawString(pointsText, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
    }
    if (this.player.getState() == 2)
    {
      int bx = (GameMIDlet.screenWidth - barW) >> 1;
      int by = (GameMIDlet.screenHeight - 8) >> 1;
      // Marker is offset from screen centre by energy*barW/200: with barW 60, energy 100 moves it
      // 30 pixels right, the bar's right edge; the clip hides it beyond the bar.
      int markX = this.player.getEnergy() * barW / 200 + (GameMIDlet.screenWidth >> 1);
      g.setColor(9944530);
      g.fillRect(bx, by, barW, 8);
      g.setClip(bx, by, barW, 8);
      g.drawImage(this.gaugeImage, markX, by + 1, Graphics.TOP | Graphics.HCENTER);
      g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      g.setColor(0);
      g.drawRect(bx, by, barW, 8);
    }
    if ((this.state == 23) || 
      (this.state == 33) || (this.state == 33)) {
      drawArrowIndicator(g, this.countHigh, this.countLow);
    }
  }
  
  /**
   * Draws six digits, most significant first, from a strip of 5x7 glyphs at x = digit*5, spaced 6
   * pixels.
   */
  private void drawDigits(Graphics g, int right, int y, int value, int barW)
  {
    g.setColor(0);
    int panelX;
    if (barW > 0)
    {
      g.fillRect(right - barW, y, barW, 9);
      panelX = right - 37;
    }
    else
    {
      panelX = right - 36;
      g.fillRect(panelX, y, 37, 9);
    }
    int dx = panelX + 1;
    int dy = y + 1;
    int place = 100000;
    for (int i = 0; i < 6; i++)
    {
      int digit = value / place;
      value -= digit * place;
      // The unclamped digit was already subtracted, so 1234567 shows as 934567.
      if (digit > 9) {
        digit = 9;
      }
      g.drawRegion(this.digitsImage, digit * 5, 0, 5, 7, javax.microedition.lcdui.game.Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
      dx += 6;
      place /= 10;
    }
  }
  
  /**
   * fill is a 16.16 fraction of w: fill 32768 on w 60 gives 30 pixels. Colour channels are scaled
   * by bright/h per 2-pixel band, so with h 8 the four bands run at 8/8, 7/8, 6/8, 5/8, darkening
   * downward.
   */
  private void drawGauge(Graphics g, int x, int y, int w, int h, int color, int fill, boolean rtl, boolean withBackground)
  {
    if (withBackground)
    {
      g.setColor(9944530);
      g.fillRect(x, y, w, h);
    }
    int fillPx = (fill * w) >> 16;
    int bottom = y + h;
    int fr = (color & 0xFF0000) >> 16;
    int fg = (color & 0xFF00) >> 8;
    int fb = color & 0xFF;
    int bright = h;
    // rtl anchors the fill at the right edge so it grows leftward.
    if (rtl)
    {
      for (int row = y; row < bottom; row += 2)
      {
        g.setColor(fr * bright / h << 16 | 
          fg * bright / h << 8 | 
          fb * bright / h);
        g.fillRect(x + w - fillPx, row, fillPx, 2);
        bright--;
      }
    }
    else
    {
      for (int row = y; row < bottom; row += 2)
      {
        g.setColor(fr * bright / h << 16 | 
          fg * bright / h << 8 | 
          fb * bright / h);
        g.fillRect(x, row, fillPx, 2);
        bright--;
      }
    }
    g.setColor(0);
    g.drawRect(x, y, w, h);
    // Dividers at 2/16, 5/16 and 9/16 of the width; w 60 puts them at 7, 18 and 33 pixels.
    if (!rtl)
    {
      int yEnd = y + h;
      g.drawLine(x + (w * 2 >> 4), y, x + (w * 2 >> 4), yEnd);
      g.drawLine(x + (w * 5 >> 4), y, x + (w * 5 >> 4), yEnd);
      g.drawLine(x + (w * 9 >> 4), y, x + (w * 9 >> 4), yEnd);
    }
  }
  
  private void advanceStage(int dt)
  {
    if (this.state == 30)
    {
      this.resultCode = 19;
      this.dialogShown = false;
      this.timer = 0;
      this.state = 31;
      this.world.setSegment(0);
    }
    else if (this.state == 31)
    {
      // timer was zeroed in step 30, so the effect and message start on a later update.
      if (this.timer > 0)
      {
        this.world.clearFlags();
        Effects.startEffect(this.resultCode);
        // Opening the message sets dialogShown, which step 32 waits on.
        showMessage(Effects.takeMessage(), true);
        this.state = 32;
      }
    }
    else if (this.state == 32)
    {
      if (!this.dialogShown)
      {
        this.timer = 0;
        this.state = 33;
      }
    }
    else if (this.state == 33)
    {
      // timer*5/5000 equals timer/1000, so over the 5000 wait countHigh climbs 0 to 5; timer 2500
      // gives countHigh 2, countLow 500.
      this.countHigh = (this.timer * 5 / 5000);
      this.countLow = (this.timer % 1000);
      if (this.timer > 5000)
      {
        this.timer = 0;
        this.state = 34;
      }
    }
    else if (this.state == 34)
    {
      // Play phase, as handleKey passes keys to the player in step 34; after 30000 effects clear
      // and the player resets.
      if (this.timer > 30000)
      {
        this.timer = 0;
        Effects.clearEffects();
        this.player.reset();
        this.state = 35;
      }
    }
    else if (this.state == 35)
    {
      if (this.timer > 4000)
      {
        // Step 37 ends the stage once this message is dismissed.
        showMessage(ResourceLoader.getText(93), true);
        this.timer = 0;
        this.state = 37;
      }
    }
    else if (this.state == 36)
    {
      if (!this.dialogShown)
      {
        this.timer = 0;
        this.finished = true;
      }
    }
    else if ((this.state == 37) && 
      (!this.dialogShown))
    {
      this.timer = 0;
      this.finished = true;
    }
  }
  
  /**
   * top opens the dialog from y 32, otherwise from y 75; both stop 8 pixels above the bottom and
   * sit 8 pixels in from each side.
   */
  private void showMessage(String text, boolean top)
  {
    if (top)
    {
      int width = GameMIDlet.screenWidth - 16;
      DialogManager.openDialog(8, 32, width, GameMIDlet.screenHeight - 40, 
        255, 0, this.dialogPalette);
      DialogManager.setText(text);
    }
    else
    {
      int width = GameMIDlet.screenWidth - 16;
      int height = GameMIDlet.screenHeight - 83;
      DialogManager.openDialog(8, 75, width, height, 255, 1, 
        this.dialogPalette);
      DialogManager.setText(text);
    }
    this.dialogShown = true;
  }
  
  /**
   * With a dialog open, UP pages back while DOWN, FIRE or key 5 page forward, closing it on the
   * last page. Without one, keys reach the player only in steps 13, 24 and 34, and key 0 never
   * does.
   */
  public void handleKey(int key, int action)
  {
    if (this.dialogShown)
    {
      if (action == Canvas.UP)
      {
        DialogManager.scroll(-1);
      }
      else if (action == Canvas.DOWN)
      {
        if (DialogManager.isLastPage())
        {
          DialogManager.close();
          this.dialogShown = false;
        }
        else
        {
          DialogManager.scroll(1);
        }
      }
      else if ((action == Canvas.FIRE) || (key == Canvas.KEY_NUM5)) {
        if (DialogManager.isLastPage())
        {
          DialogManager.close();
          this.dialogShown = false;
        }
        else
        {
          DialogManager.scroll(1);
        }
      }
    }
    else if (((this.state == 24) || 
      (this.state == 34) || 
      (this.state == 34) || 
      (this.state == 13)) && 
      (key != Canvas.KEY_NUM0)) {
      this.player.handleKey(key, action);
    }
  }
  
  public void handleKeyRepeat(int key, int action)
  {
    // Unlike handleKey, repeats reach the player in every step while no dialog is open.
    if (!this.dialogShown) {
      this.player.handleKeyRepeat(key, action);
    }
  }
  
  public boolean isFinished()
  {
    return this.finished;
  }
  
  public void setInput(int dt)
  {
    this.world.updateTransform(dt);
  }
  
  public void renderWorld(Graphics g)
  {
    this.world.paintView(g);
  }
  
  public void updatePlayer()
  {
    // Player update and draw are skipped while the player reports inactive.
    if (this.player.isActive()) {
      this.player.update();
    }
  }
  
  public void renderPlayer()
  {
    if (this.player.isActive()) {
      this.player.draw();
    }
  }
  
  /**
   * Field initializers run before the constructor body, so this is set before showMessage can pass
   * it to openDialog.
   */
  private int[] dialogPalette = { 0, 16711422, 65793 };
}
