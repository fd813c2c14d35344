/*
 * Drives one map actor through play: each tick, advance counts down timers and the two Camera2
 * reward messages, runs timed, attack, steering, scroll or packed-move states, and otherwise moves
 * by the per-tick velocity in targetX/targetY with collision and a speed ramp. The direction
 * handlers and applyDirection only write that velocity and contact state, and advance clears it at
 * the end of the tick unless spriteWord has 0x10000000, so input must be reapplied every tick
 * before advance runs. onClickAt moves the actor to a point with blocking and contact-damage
 * checks, selectSlot swaps per-slot ammo and can start scrolling, and takeDamage lowers the packed
 * health and starts cooldowns. Much of the shared state lives in static Camera2 fields.
 */
package app.map;

public final class Walker extends Actor
{
  public static Walker current;

  /**
   * Countdown used by advance's speed ramp; when it reaches zero, stateFlags bits 31 and 30 decide
   * whether speed falls back or steps up.
   */
  private int pauseTicks;
  public int ownedWeapons;
  /**
   * Per-slot stores indexed by kind (0..6); slot 6's count gates scrolling in selectSlot.
   */
  public int[] savedAmmo;
  public int[] savedClips;
  /**
   * Decremented by advance when a post-death cooldown passes 4000 ticks; at 0 with the dying bit
   * set, advance drops it to -1, so that branch runs only once.
   */
  public int lives;
  public int pendingMove;
  /**
   * Invulnerability countdown: takeDamage ignores hits while it is nonzero; set to 4000 by hits
   * and heavy damage, 6000 after a death with lives left.
   */
  public int cooldownTicks;
  /**
   * Index passed to Actor.findById when a timed state whose spriteWord equals 32505939 ends; -1
   * until set.
   */
  public int targetIndex;
  public static int viewLeft;
  public static int viewTop;
  public static int viewRight;
  public static int viewBottom;
  public static int[] cachedOffsets;

  public Walker()
  {
    super(67108864, 256, 0);
    setState(-2145320955);
    this.attrBits = 263204;
    this.ownedWeapons = 0;
    this.savedAmmo = new int[7];
    this.savedClips = new int[7];
    this.lives = 0;
    this.target = null;
    this.targetIndex = -1;
    this.stateFlags |= 33554432;
  }

  /**
   * Called once per tick with the elapsed ticks; the phases run in a fixed order and several
   * return early, so later phases are skipped while stateFlags 0x400, scroll mode or a packed move
   * is active.
   */
  public final void advance(int elapsed)
  {
    // timer is compared with map.durations[spriteWord & 0xFFFF] to end timed states and with
    // thresholds to fire attacks.
    this.timer += elapsed;
    // While a packed move is running (0x8000000), progress holds packed halves and advance counts
    // it down itself, so the plain decrement is skipped.
    if ((this.progress != 0) && ((this.spriteWord & 0x8000000) == 0) && ((this.progress -= elapsed) < 0)) {
      this.progress = 0;
    }
    // Each side's expiry clears the message and drops the message box back to the mode kept for the
    // other side if it is still running, otherwise to mode 0.
    if (Camera2.rewardA != 0) {
      if ((Camera2.rewardA -= elapsed) <= 0) {
        Camera2.rewardA = 0;
        Camera2.messageBox.text = null;
        Camera2.messageBox.setMode(Camera2.rewardB != 0 ? 3 : 0);
      }
    }
    if (Camera2.rewardB != 0) {
      if ((Camera2.rewardB -= elapsed) <= 0) {
        Camera2.rewardB = 0;
        Camera2.messageBox.text = null;
        Camera2.messageBox.setMode(Camera2.rewardA != 0 ? 2 : 0);
      }
    }
    if (this.cooldownTicks != 0) {
      if ((this.cooldownTicks -= elapsed) < 0) {
        this.cooldownTicks = 0;
      }
      else if (((this.spriteWord & 1073741824) != 0) && (this.cooldownTicks < 4000)) {
        this.lives -= 1;
        this.packedHealth |= this.packedHealth >>> 16;
        this.stateFlags &= 0x3FFFFFFF;
        this.speed = 44032;
        this.pauseTicks = 0;
        this.contactSides = 0;
        setState(-2145320955);
      }
    }
    // Timers above still run, but nothing below does while this flag is set.
    if ((this.stateFlags & 0x400) != 0) {
      return;
    }
    if ((this.kindFlags & 0x40000) != 0) {
      this.kindFlags &= -262145;
    }
    // Timed state: once timer passes the duration for the current animation index, the state ends.
    if ((this.spriteWord & 0x100000) != 0) {
      if (this.timer > map.durations[(this.spriteWord & 0xFFFF)]) {
        if ((this.spriteWord & 0x10000000) != 0) {
          this.speed = 88064;
          this.pauseTicks = 500;
          MapUnit neighbour = null;
          // Low attrBits nibble holds facing: 1 up, 4 down, 2 right, 8 left. With neither vertical
          // bit set, the probes go above and below; otherwise left and right.
          int alongY = (this.attrBits & 0x5) == 0 ? 1 : 0;
          // Search both sides for an adjacent actor.
          for (int side = -1; (neighbour == null) && (side < 2); side += 2) {
            // One probe on each side (side -1 then +1), 2048 precise units (two pixels) away along
            // the axis chosen from the facing bits; the loop stops at the first neighbour found.
            if ((neighbour = findTarget(Camera2.mapUnits, this.worldX + (alongY == 0 ? side << 11 : 0), this.worldY + (alongY != 0 ? side << 11 : 0))) != null) {
              this.owner = neighbour;
              // contactSides marks the neighbour's side as 1 above, 2 below, 4 left, 8 right, the
              // same bits the move handlers test, plus 0x10.
              this.contactSides = ((alongY != 0 ? side < 0 ? 1 : 2 : side < 0 ? 4 : 8) | 0x10);
              // attrBits is set to the facing value that points at the found neighbour.
              this.attrBits = (alongY != 0 ? side < 0 ? 131601 : 263204 : side < 0 ? 524600 : 65842);
              this.speed = 14336;
              this.targetX = (this.targetY = 0);
            }
          }
        }
        else if (this.spriteWord == 32505939) {
          // 32505939 is the state set when steering with targetXY[2] nonzero completes below.
          Actor.findById(this.targetIndex).restoreHealth();
        }
        if (this.contactSides == 0) {
          if (((this.spriteWord & 0x4000000) != 0) && ((this.spriteWord & 0x80000000) != 0)) {
            // Clears 0x100000 and bits 0x800000 through 0x4000000 while keeping the animation
            // index in the low half.
            this.spriteWord &= 0xF86FFFFF;
          }
          else {
            setState(-2145320955);
          }
        }
        else
        {
          setState(-2145320946);
          this.contactSides |= 0x10;
        }
      }
    }
    else if ((this.lives == 0) && ((this.spriteWord & 0x40000000) != 0) && (this.timer > map.durations[(this.spriteWord & 0xFFFF)])) {
      this.lives -= 1;
      setFlags(3584, false);
      if (Camera2.blocked) {
        Camera2.blocked = false;
      }
      Camera2.messageBox.setPage(6);
    }
    // Pending attack, handled by animation index 87, index 80, or kind 2.
    if ((this.spriteWord & 0x2000000) != 0) {
      if ((this.spriteWord & 0xFFFF) == 87) {
        if (this.timer > Actor.maxDistance)
        {
          this.spriteWord &= -33554433;
          // Target must lack flag 0x400000 and lie within 26624 units (26 pixels) on both axes.
          if ((this.target != null) && ((this.target.flags & 0x400000) == 0) && (Math.abs(this.worldX - this.target.worldX) < 26624) && (Math.abs(this.worldY - this.target.worldY) < 26624))
          {
            Camera2.spawnSparks(this.tileX, this.tileY, this.target);
            // Hitting the 50th time opens hint page 0; the count only goes up when
            // attack reports a kill and the target lacks flag 0x200.
            if ((this.target.takeDamage((this.attrBits & this.target.attrBits & 0xF) != 0 ? this.target.packedHealth & 0xFFFF : Actor.damageAmounts[0], false)) && ((this.target.flags & 0x200) == 0) && (++Camera2.hitCount == 50)) {
              Camera2.messageBox.setPage(0);
            }
          }
        }
      }
      else if ((this.spriteWord & 0xFFFF) == 80)
      {
        int anim = getFrameIndex();
        int frame = map.setTime(anim, this.timer & 0xFFFF);
        // Releases on the first frame whose part id is 0; the part offset's X is mirrored when
        // facing left (attrBits 0x8).
        if (map.partFrameIds[(map.sequenceStarts[anim] + map.rowStarts[anim][frame])] == 0)
        {
          this.spriteWord &= -33554433;
          int[] offset = map.getPartPosition(anim, frame, 0, 0);
          throwHeld((this.attrBits & 0x8) != 0 ? -offset[0] : offset[0], offset[1]);
        }
      }
      else if (this.kind == 2)
      {
        // Two shots: the first after difficulty ticks swaps 0x10000 for 0x20000, the second after
        // twice that clears the attack bit.
        if (((this.kindFlags & 0x20000) != 0) && (this.timer > Actor.difficulty << 1))
        {
          fireAt(this.posX, this.posY);
          faceToward(this.posX, this.posY);
          this.spriteWord &= -33554433;
          this.kindFlags &= -131073;
        }
        else if (((this.kindFlags & 0x10000) != 0) && (this.timer > Actor.difficulty))
        {
          fireAt(this.posX, this.posY);
          faceToward(this.posX, this.posY);
          this.kindFlags |= 131072;
          this.kindFlags &= -65537;
        }
      }
    }
    // steerToward is called each tick until it returns true.
    if (((this.stateFlags & 0x10000000) != 0) && (steerToward(this.targetXY[0], this.targetXY[1])))
    {
      this.stateFlags &= -268435457;
      if (this.targetXY[2] != 0)
      {
        Camera2.messageBox.flags &= -17;
        setState(32505939);
      }
    }
    // While scrolling, posX/posY are moved by velocity, clamped to the bounds set in beginScroll
    // (scrollMinX..scrollMaxX across, scrollMinY..scrollMaxY down), and the method returns
    // before any normal movement.
    if ((this.stateFlags & 0x8000000) != 0)
    {
      this.posX += this.targetX * elapsed;
      this.posY += this.targetY * elapsed;
      if (this.posX < this.scrollMinX) {
        this.posX = this.scrollMinX;
      }
      else if (this.posX > this.scrollMaxX) {
        this.posX = this.scrollMaxX;
      }
      if (this.posY < this.scrollMinY) {
        this.posY = this.scrollMinY;
      }
      else if (this.posY > this.scrollMaxY) {
        this.posY = this.scrollMaxY;
      }
      faceToward(this.posX, this.posY);
      this.targetX = (this.targetY = 0);
      // Scroll speed decays 7168 per tick toward 28672, the value beginScroll starts with, while
      // the direction handlers add 29440 up to 117760.
      if (this.speed > 28672) {
        this.speed -= 7168;
      }
      return;
    }
    if ((this.spriteWord & 0x8000000) != 0)
    {
      // progress packs the total duration in its high half and the remaining time in its low
      // half; remaining is clamped at 0 so the last step lands exactly on the destination.
      int remaining = (this.progress & 0xFFFF) - elapsed;
      int total = this.progress >>> 16;
      if (remaining < 0) {
        remaining = 0;
      }
      // Interpolate between the packed start (high half) and end (low half) positions.
      int startX = (this.targetX >>> 16) << 10;
      // The char cast keeps only the low 16 bits as an unsigned tile value before scaling to
      // units.
      int endX = (char)this.targetX << 10;
      int startY = (this.targetY >>> 16) << 10;
      int endY = (char)this.targetY << 10;
      // Example: total 400, remaining 100, start tile 10 (10240) and end tile 20 (20480) give
      // 20480 - 10240*100/400 = 17920.
      this.worldX = (endX - (endX - startX) * remaining / total);
      this.worldY = (endY - (endY - startY) * remaining / total);
      this.tileX = (this.worldX >> 10);
      this.tileY = (this.worldY >> 10);
      this.progress = (remaining | total << 16);
      // On arrival the move ends in the fast state (speed 88064, bit 31) with a 500-tick pause,
      // after which the ramp code drops back to 44032.
      if (remaining == 0)
      {
        setState(-2145320955);
        this.targetX = (this.targetY = 0);
        this.speed = 88064;
        this.pauseTicks = 500;
        this.stateFlags &= 0x3FFFFFFF;
        this.stateFlags |= -2147483648;
        this.progress = 0;
      }
      return;
    }
    // spriteWord 0x1000000 suppresses free movement; targetX/targetY are still cleared at the end.
    if ((this.spriteWord & 0x1000000) == 0)
    {
      if (this.targetX != 0)
      {
        this.attrBits = (this.targetX < 0 ? 524600 : 65842);
        if ((this.targetY != 0) && ((this.spriteWord & 0x10000000) == 0))
        {
          this.attrBits |= (this.targetY < 0 ? 131601 : 263204);
          // Diagonal moves scale each axis by 724/1024 (about 1/sqrt 2) so diagonal speed matches
          // straight speed; 43 becomes 43*724>>10 = 30.
          this.targetX = (this.targetX * 724 >> 10);
          this.targetY = (this.targetY * 724 >> 10);
        }
      }
      else if (this.targetY != 0)
      {
        this.attrBits = (this.targetY < 0 ? 131601 : 263204);
      }
      if (((Camera2.powerUpFlags & 0x8) != 0) && ((this.spriteWord & 0x10000000) == 0))
      {
        // Powerup 0x8 quadruples the per-tick velocity.
        this.targetX <<= 2;
        this.targetY <<= 2;
      }
      // Stays 1 when the axis had no velocity, was blocked by contactSides or tryMove failed.
      int stuckX = 1;
      // A blocked side in contactSides stops movement toward it; X and Y are tried separately, so the
      // walker can slide along a wall.
      if ((this.targetX != 0) && ((this.targetX < 0 ? (this.contactSides & 0x8) == 0 : (this.contactSides & 0x4) == 0))) {
        // With powerUpFlags 0x4 set, tryMove's collision check is skipped and the position is set
        // directly.
        if ((Camera2.powerUpFlags & 0x4) != 0) {
          setPosition(this.worldX + this.targetX * elapsed, this.worldY);
          stuckX = 0;
        }
        else if (tryMove(this.worldX + this.targetX * elapsed, this.worldY)) {
          stuckX = 0;
        }
      }
      int stuckY = 1;
      if ((this.targetY != 0) && ((this.targetY < 0 ? (this.contactSides & 0x2) == 0 : (this.contactSides & 0x1) == 0))) {
        if ((Camera2.powerUpFlags & 0x4) != 0) {
          setPosition(this.worldX, this.worldY + this.targetY * elapsed);
          stuckY = 0;
        }
        else if (tryMove(this.worldX, this.worldY + this.targetY * elapsed)) {
          stuckY = 0;
        }
      }
      // Ramp: moving from rest sets bit 30 with 700 ticks, adding 62 per tick (44032 + 43400 =
      // 87432), then expiry steps to 88064 with bit 31. Bit 31 expiring returns to 44032.
      if (this.pauseTicks != 0)
      {
        this.pauseTicks -= elapsed;
        if (this.pauseTicks > 0)
        {
          if ((this.stateFlags & 0x40000000) != 0) {
            this.speed += elapsed * 62;
          }
        }
        else
        {
          if ((this.stateFlags & 0x80000000) != 0)
          {
            this.stateFlags &= 0x3FFFFFFF;
            this.speed = 44032;
          }
          else if ((this.stateFlags & 0x40000000) != 0)
          {
            this.speed = 88064;
            this.stateFlags &= 0x3FFFFFFF;
            this.stateFlags |= -2147483648;
            this.stateFlags |= 33554432;
            setState(-2143223797);
          }
          this.pauseTicks = 0;
        }
      }
      // Neither axis moved, so the ramp is cancelled and the idle or contact state is restored
      // unless spriteWord 0x200000 holds the current state.
      if ((stuckX != 0) && (stuckY != 0))
      {
        if ((this.spriteWord & 0x10000000) != 0)
        {
          this.speed = 88064;
          this.pauseTicks = 500;
        }
        if (this.contactSides == 0)
        {
          if ((this.stateFlags & 0x40000000) != 0)
          {
            this.stateFlags &= -1073741825;
            this.speed = 44032;
            this.pauseTicks = 0;
          }
          if ((this.spriteWord & 0x200000) == 0) {
            setState(-2145320955);
          }
        }
        else if ((this.spriteWord & 0x200000) == 0)
        {
          setState(-2145320946);
        }
      }
      else if (this.contactSides == 0)
      {
        if ((this.stateFlags & 0xC0000000) == 0)
        {
          this.stateFlags |= 1073741824;
          this.pauseTicks = 700;
        }
        else if ((this.stateFlags & 0x80000000) != 0)
        {
          // While moving in the fast state the 500-tick pause is re-armed each tick, so it only
          // runs down after movement stops.
          this.pauseTicks = 500;
        }
      }
    }
    // Velocity is one tick's input; it survives only in states with spriteWord 0x10000000.
    if ((this.spriteWord & 0x10000000) == 0) {
      this.targetX = (this.targetY = 0);
    }
  }

  /**
   * Returns false when (x, y) hits a blocking cell, after sliding or damage handling; otherwise
   * applies contact damage and pickups and moves to (x, y), returning true.
   */
  public final boolean onClickAt(int x, int y)
  {
    int blocker;
    if ((blocker = findBlockingCell(x, y)) != 0)
    {
      if (this.targetX == 0)
      {
        // findBlockingCell packs the cell column in bits 6-18 and the row from bit 19 up.
        int col = (blocker & 0x7FFC0) >> 6;
        int row = (blocker & 0xFFF80000) >> 19;
        // Moving only vertically: steps 1952 units sideways toward the open side to round the
        // corner; left is taken unless the cells to the left (two, or three without bit 0x2) or
        // the left position are blocked, then right if open.
        if (((MapUnit.isBlocked(col - 1, row)) && (MapUnit.isBlocked(col - 2, row)) && (((blocker & 0x2) != 0) || (MapUnit.isBlocked(col - 3, row)))) || (findBlockingCell(this.worldX - 1952, this.worldY) != 0)) {
          if (((!MapUnit.isBlocked(col + 1, row)) || (!MapUnit.isBlocked(col + 2, row))) && (findBlockingCell(this.worldX + 1952, this.worldY) == 0)) {
            setPosition(this.worldX + 1952, this.worldY);
          }
        } else {
          setPosition(this.worldX - 1952, this.worldY);
        }
      }
      else if (findBlockingCell(x, this.worldY) == 0)
      {
        setPosition(x, this.worldY);
      }
      // Checks the cell at the top of the box (Y minus half the box height), dividing pixels by 13
      // for isBlocked. A hit costs 60 health and sets targetY to 180.
      if (MapUnit.isBlocked(this.tileX / 13, ((y >> 10) - (this.boxHeight >> 11)) / 13))
      {
        takeDamage(60, false);
        ParticleSystem.spawnRing(this.tileX, this.tileY - (this.boxHeight >> 11), 2);
        if (this.cooldownTicks == 0) {
          this.cooldownTicks = 4000;
        }
        this.targetY = 180;
      }
      return false;
    }
    Entity hit = null;
    // Contact damage applies only with no cooldown running; extraUnits entries count only when they
    // have flag 0x200.
    if ((this.cooldownTicks == 0) && (((hit = findTarget(Camera2.mapUnits, x, y)) != null) || ((hit = findTarget(Camera2.units, x, y)) != null) || (((hit = findTarget(Camera2.extraUnits, x, y)) != null) && ((((Actor)hit).flags & 0x200) != 0))))
    {
      takeDamage(40, false);
      // The ring spawns at the midpoint of the two tile positions.
      ParticleSystem.spawnRing(this.tileX + hit.tileX >> 1, this.tileY + hit.tileY >> 1, 2);
      // Only starts the 4000-tick cooldown if takeDamage did not already set one, such as 6000
      // after a death.
      if (this.cooldownTicks == 0) {
        this.cooldownTicks = 4000;
      }
    }
    MapUnit unit;
    if ((unit = findTarget(Camera2.pickups, x, y)) != null) {
      unit.applyAction();
    }
    setPosition(x, y);
    return true;
  }

  public final void moveLeft()
  {
    // Blocked on the left: ignored unless scrolling.
    if (((this.contactSides & 0x4) != 0) && ((this.stateFlags & 0x8000000) == 0)) {
      return;
    }
    // The four direction handlers are the same except for axis and sign; when scrolling they add
    // speed up to a cap of 117760 instead of checking contactSides.
    this.targetX = (-(this.speed >> 10));
    if ((this.stateFlags & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.contactSides & 0xB) != 0)
    {
      this.contactSides = 0;
      this.pauseTicks = 0;
      this.stateFlags &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void moveRight()
  {
    // Mirror of moveLeft: blocked by 0x8 and released by contact on the other sides (0x7).
    if (((this.contactSides & 0x8) != 0) && ((this.stateFlags & 0x8000000) == 0)) {
      return;
    }
    this.targetX = (this.speed >> 10);
    if ((this.stateFlags & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.contactSides & 0x7) != 0)
    {
      this.contactSides = 0;
      this.pauseTicks = 0;
      this.stateFlags &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void moveUp()
  {
    // Up is blocked by 0x1; contact on 0xE is released.
    if (((this.contactSides & 0x1) != 0) && ((this.stateFlags & 0x8000000) == 0)) {
      return;
    }
    this.targetY = (-(this.speed >> 10));
    if ((this.stateFlags & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.contactSides & 0xE) != 0)
    {
      this.contactSides = 0;
      this.pauseTicks = 0;
      this.stateFlags &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void moveDown()
  {
    // Down is blocked by 0x2; contact on 0xD is released.
    if (((this.contactSides & 0x2) != 0) && ((this.stateFlags & 0x8000000) == 0)) {
      return;
    }
    this.targetY = (this.speed >> 10);
    if ((this.stateFlags & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.contactSides & 0xD) != 0)
    {
      this.contactSides = 0;
      this.pauseTicks = 0;
      this.stateFlags &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  /**
   * direction is one contactSides bit (1 up, 2 down, 4 left, 8 right). With a neighbour on that
   * side it starts a packed move past it; otherwise it starts the sprint or walk speed and sets
   * the velocity. Ignored while moving is suppressed or scrolling.
   */
  public final void applyDirection(int direction, int sideMask)
  {
    if (((this.spriteWord & 0x1000000) != 0) || ((this.stateFlags & 0x8000000) != 0)) {
      return;
    }
    if ((this.contactSides & direction) != 0)
    {
      // Offset along the direction is half the two box widths, e.g. 12288 and 8192 give 10240; on
      // the other axis the walker lines up with owner.
      int destX = this.worldX + ((direction & 0x4) == 0 ? (direction & 0x8) == 0 ? 0 : this.boxWidth + this.owner.boxWidth >> 1 : -(this.boxWidth + this.owner.boxWidth) >> 1) + ((direction & 0x3) == 0 ? this.owner.worldX - this.worldX : 0);
      int destY = this.worldY + ((direction & 0x1) == 0 ? (direction & 0x2) == 0 ? 0 : this.boxHeight + this.owner.boxHeight >> 1 : -(this.boxHeight + this.owner.boxHeight) >> 1) + ((direction & 0xC) == 0 ? this.owner.worldY - this.worldY : 0);
      if (canPlaceAt(destX, destY))
      {
        // Both halves of progress start at map.durations[17]; advance interpolates while
        // spriteWord has 0x8000000.
        int duration = map.durations[17];
        // Pack start tile (high half) and destination tile (low half).
        this.targetX = (destX >> 10 | this.tileX << 16 & 0xFFFF0000);
        this.targetY = (destY >> 10 | this.tileY << 16 & 0xFFFF0000);
        this.progress = (duration | duration << 16);
        setState(-2000617455);
      }
    }
    else if ((this.contactSides & sideMask) == 0)
    {
      setState(282132564);
      this.speed = 117760;
      this.stateFlags &= 0x3FFFFFFF;
      this.stateFlags |= -2147483648;
      this.stateFlags |= 33554432;
    }
    else {
      this.speed = 44032;
      this.stateFlags &= 0x3FFFFFFF;
    }
    // Velocity is written only for a free direction, because targetX/targetY hold packed tiles
    // after a packed move starts.
    if ((this.contactSides & direction) == 0) {
      if ((direction & 0xC) != 0) {
        this.targetX = (((direction & 0x4) != 0 ? -this.speed : this.speed) >> 10);
      }
      else {
        this.targetY = (((direction & 0x1) != 0 ? -this.speed : this.speed) >> 10);
      }
    }
    // Any contact is released once a direction is applied.
    if (this.contactSides != 0)
    {
      this.contactSides = 0;
      this.pauseTicks = 0;
    }
  }

  public final void selectSlot(int slot)
  {
    // Slot 6 opens the camera scroll only when its saved count is positive; other slots save the
    // current kind's spareClips and rounds and then load the new kind's.
    if (slot == 6)
    {
      if (this.savedAmmo[6] > 0)
      {
        Camera2.mode = 2;
        Camera2.cameraTimer = 5000;
        Camera2.cameraMode = 1;
        beginScroll();
      }
    }
    else
    {
      // Kind 0 is never saved back; its spareClips and rounds are dropped on switching.
      if (this.kind > 0)
      {
        this.savedClips[this.kind] = this.spareClips;
        this.savedAmmo[this.kind] = this.rounds;
      }
      this.kind = slot;
      this.spareClips = this.savedClips[this.kind];
      this.rounds = this.savedAmmo[this.kind];
      // The idle or contact state is refreshed only outside a timed state.
      if ((this.spriteWord & 0x100000) == 0)
      {
        if (this.contactSides == 0) {
          setState(-2145320955);
        }
        else {
          setState(-2145320946);
        }
      }
      if (this.kind == 5) {
        beginScroll();
      } else {
        Camera2.cameraMode = 1;
        // Leaving a non-5 kind clears the scroll flag, so advance resumes normal movement.
        this.stateFlags &= -134217729;
      }
    }
  }

  /**
   * Sets the scroll window and enters scroll mode; callers set Camera2.mode first, since mode 2
   * selects the screen-sized window.
   */
  private void beginScroll()
  {
    int i = 0;
    int j = 0;
    if (Camera2.mode == 2)
    {
      i = Screen.designWidth << 10;
      j = Screen.designHeight << 10;
    }
    else
    {
      i = 319488;
      j = 319488;
      Camera2.cameraMode = 8;
    }
    // Scroll window centred on the walker, then clamped to the world; the fixed size 319488 is 312
    // pixels of 1024 units.
    this.scrollMinX = (this.worldX - (i >> 1));
    this.scrollMaxX = (this.scrollMinX + i);
    this.scrollMinY = (this.worldY - (j >> 1));
    this.scrollMaxY = (this.scrollMinY + j);
    // Only the overflowing edge is clamped, so near world edges the window shrinks rather than
    // shifts.
    if (this.scrollMinX < 0) {
      this.scrollMinX = 0;
    }
    if (this.scrollMinY < 0) {
      this.scrollMinY = 0;
    }
    if (this.scrollMaxX > Camera2.worldW) {
      this.scrollMaxX = Camera2.worldW;
    }
    if (this.scrollMaxY > Camera2.worldH) {
      this.scrollMaxY = Camera2.worldH;
    }
    updateTileFlag();
    // Flag 0x8000000 switches advance and the direction handlers to scroll behaviour.
    this.stateFlags |= 134217728;
    this.speed = 28672;
    this.target = null;
  }

  /**
   * Returns true only when the hit leaves health at zero; blocked hits and non-fatal hits return
   * false.
   */
  public final boolean takeDamage(int damage, boolean heavy)
  {
    Camera2.flagHit = true;
    // The flags are set before the early returns, so even a blocked hit sets Camera2.flagHit.
    if (((this.spriteWord & 0x40000000) != 0) || ((Camera2.powerUpFlags & 0x2) != 0)) {
      return false;
    }
    if (this.cooldownTicks != 0) {
      return false;
    }
    // Health is kept in the low 16 bits of packedHealth; the high half is kept unchanged on write.
    int i = this.packedHealth & 0xFFFF;
    // Example: health 100, damage 40 leaves 60; damage 120 goes to -20 and is stored as 0.
    if ((i -= damage) <= 0)
    {
      // The death state is skipped during a packed move, though health still drops to 0.
      if ((this.spriteWord & 0x8000000) == 0)
      {
        if (Camera2.canRespawn)
        {
          setState(1642070022);
          Camera2.spawnEffect(this.tileX, this.tileY, true);
        }
        else
        {
          setState(heavy ? 1642070108 : 1642070106);
        }
        if (Camera2.hasBonus) {
          Camera2.hasBonus = false;
        }
      }
      i = 0;
    }
    this.packedHealth &= -65536;
    this.packedHealth |= i;
    // Every hit that gets past the checks records the current tick in Camera2.lastMove.
    Camera2.lastMove = Camera2.tick;
    if (i == 0)
    {
      // A death with lives left starts a 6000-tick cooldown, which blocks further hits.
      if (this.lives != 0) {
        this.cooldownTicks = 6000;
      }
      return true;
    }
    // A heavy non-fatal hit starts a 4000-tick cooldown.
    if (heavy) {
      this.cooldownTicks = 4000;
    }
    return false;
  }
}
