package app.map;

public final class Walker extends Actor
{
  public static Walker current;

  private int pauseTicks;
  public int moveState;
  public int[] savedSlots;
  public int[] savedFlags;
  public int stepCount2;
  public int pendingMove;
  public int cooldownTicks;
  public int targetIndex;
  public static int cachedX;
  public static int cachedY;
  public static int cachedPlane;
  public static int cachedFlags;
  public static int[] cachedOffsets;

  public Walker()
  {
    super(67108864, 256, 0);
    setState(-2145320955);
    this.attrBits = 263204;
    this.moveState = 0;
    this.savedSlots = new int[7];
    this.savedFlags = new int[7];
    this.stepCount2 = 0;
    this.target = null;
    this.targetIndex = -1;
    this.stateBits |= 33554432;
  }

  public final void advance(int elapsed)
  {
    this.timer += elapsed;
    // While a packed move is running (0x8000000), moveTicks holds packed halves and advance counts
    // it down itself, so the plain decrement is skipped.
    if ((this.moveTicks != 0) && ((this.entityFlags & 0x8000000) == 0) && ((this.moveTicks -= elapsed) < 0)) {
      this.moveTicks = 0;
    }
    // Each side's expiry clears the pending move and drops the hero back to the state kept for the
    // other side if it is still running, otherwise to state 0.
    if (Game.leftTicks != 0) {
      if ((Game.leftTicks -= elapsed) < 0) {
        Game.leftTicks = 0;
        Game.hero.pendingMove = null;
        Game.hero.setState(Game.rightTicks != 0 ? 3 : 0);
      }
    }
    if (Game.rightTicks != 0) {
      if ((Game.rightTicks -= elapsed) < 0) {
        Game.rightTicks = 0;
        Game.hero.pendingMove = null;
        Game.hero.setState(Game.leftTicks != 0 ? 2 : 0);
      }
    }
    if (this.cooldownTicks != 0) {
      if ((this.cooldownTicks -= elapsed) < 0) {
        this.cooldownTicks = 0;
      }
      else if (((this.entityFlags & 1073741824) != 0) && (this.cooldownTicks < 4000)) {
        this.stepCount2 -= 1;
        this.packedSpeed |= this.packedSpeed >>> 16;
        this.stateBits &= 0x3FFFFFFF;
        this.speed = 44032;
        this.pauseTicks = 0;
        this.dirMask = 0;
        setState(-2145320955);
      }
    }
    // With 0x400 set, only the timers above keep running; no movement or animation logic runs.
    if ((this.stateBits & 0x400) != 0) {
      return;
    }
    if ((this.moveBits & 0x40000) != 0) {
      this.moveBits &= -262145;
    }
    if ((this.entityFlags & 0x100000) != 0) {
      if (this.timer > Animations.durations[(this.entityFlags & 0xFFFF)]) {
        if ((this.entityFlags & 0x10000000) != 0) {
          this.speed = 88064;
          this.pauseTicks = 500;
          MapUnit neighbour = null;
          int alongY = (this.attrBits & 0x5) == 0 ? 1 : 0;
          // Search both sides for an adjacent actor.
          for (int side = -1; (neighbour == null) && (side < 2); side += 2) {
            // One probe on each side (side -1 then +1), 2048 precise units (two tiles) away along
            // the axis chosen from the facing bits; the loop stops at the first neighbour found.
            if ((neighbour = findAt(Game.actorsA, this.preciseX + (alongY == 0 ? side << 11 : 0), this.preciseY + (alongY != 0 ? side << 11 : 0))) != null) {
              this.owner = neighbour;
              this.dirMask = ((alongY != 0 ? side < 0 ? 1 : 2 : side < 0 ? 4 : 8) | 0x10);
              this.attrBits = (alongY != 0 ? side < 0 ? 131601 : 263204 : side < 0 ? 524600 : 65842);
              this.speed = 14336;
              this.velX = (this.velY = 0);
            }
          }
        }
        else if (this.entityFlags == 32505939) {
          Actor.findById(this.targetIndex).recoil();
        }
        if (this.dirMask == 0) {
          if (((this.entityFlags & 0x4000000) != 0) && ((this.entityFlags & 0x80000000) != 0)) {
            this.entityFlags &= 0xF86FFFFF;
          }
          else {
            setState(-2145320955);
          }
        }
        else
        {
          setState(-2145320946);
          this.dirMask |= 0x10;
        }
      }
    }
    else if ((this.stepCount2 == 0) && ((this.entityFlags & 0x40000000) != 0) && (this.timer > Animations.durations[(this.entityFlags & 0xFFFF)])) {
      this.stepCount2 -= 1;
      setMode(3584, false);
      if (Game.blocked) {
        Game.blocked = false;
      }
      Game.hero.advance(6);
    }
    if ((this.entityFlags & 0x2000000) != 0) {
      if ((this.entityFlags & 0xFFFF) == 87) {
        // The hit is applied once: the 0x2000000 bit is cleared before the target is checked, so a
        // later tick cannot repeat it.
        if (this.timer > Actor.maxDistance)
        {
          this.entityFlags &= -33554433;
          if ((this.target != null) && ((this.target.flags & 0x400000) == 0) && (Math.abs(this.preciseX - this.target.preciseX) < 26624) && (Math.abs(this.preciseY - this.target.preciseY) < 26624))
          {
            Game.markAt(this.tileX, this.tileY, this.target);
            // Hitting the 50th time triggers the hero animation; the count only goes up when
            // attack reports a kill and the target lacks flag 0x200.
            if ((this.target.attack((this.attrBits & this.target.attrBits & 0xF) != 0 ? this.target.packedSpeed & 0xFFFF : Actor.healAmounts[0], false)) && ((this.target.flags & 0x200) == 0) && (++Game.hitCount == 50)) {
              Game.hero.setAnim(0);
            }
          }
        }
      }
      else if ((this.entityFlags & 0xFFFF) == 80)
      {
        int anim = getFrameIndex();
        int frame = Animations.frameAt(anim, this.timer & 0xFFFF);
        if (Animations.frameEvents[(Animations.frameBase[anim] + Animations.frameTable[anim][frame])] == 0)
        {
          this.entityFlags &= -33554433;
          int[] offset = Animations.frameOffset(anim, frame, 0, 0);
          knockBack((this.attrBits & 0x8) != 0 ? -offset[0] : offset[0], offset[1]);
        }
      }
      else if (this.kind == 2)
      {
        // Two-stage sequence for kind 2: the 0x10000 stage fires after difficulty ticks and arms
        // 0x20000, which fires after twice that and ends the sequence.
        if (((this.moveBits & 0x20000) != 0) && (this.timer > Actor.difficulty << 1))
        {
          sendTo(this.posX, this.posY);
          faceToward(this.posX, this.posY);
          this.entityFlags &= -33554433;
          this.moveBits &= -131073;
        }
        else if (((this.moveBits & 0x10000) != 0) && (this.timer > Actor.difficulty))
        {
          sendTo(this.posX, this.posY);
          faceToward(this.posX, this.posY);
          this.moveBits |= 131072;
          this.moveBits &= -65537;
        }
      }
    }
    if (((this.stateBits & 0x10000000) != 0) && (steerToward(this.targetXY[0], this.targetXY[1])))
    {
      this.stateBits &= -268435457;
      if (this.targetXY[2] != 0)
      {
        Game.hero.entityFlags &= -17;
        setState(32505939);
      }
    }
    // While scrolling, posX/posY are moved by velocity, clamped to the bounds set in beginScroll
    // (pathIndex..spawnY across, spawnX..lastX down), and the method returns before any normal
    // movement.
    if ((this.stateBits & 0x8000000) != 0)
    {
      this.posX += this.velX * elapsed;
      this.posY += this.velY * elapsed;
      if (this.posX < this.pathIndex) {
        this.posX = this.pathIndex;
      }
      else if (this.posX > this.spawnY) {
        this.posX = this.spawnY;
      }
      if (this.posY < this.spawnX) {
        this.posY = this.spawnX;
      }
      else if (this.posY > this.lastX) {
        this.posY = this.lastX;
      }
      faceToward(this.posX, this.posY);
      this.velX = (this.velY = 0);
      // Scroll speed falls by 7168 per tick but stays above 28672, the value beginScroll starts
      // from.
      if (this.speed > 28672) {
        this.speed -= 7168;
      }
      return;
    }
    if ((this.entityFlags & 0x8000000) != 0)
    {
      // moveTicks packs the total duration in its high half and the remaining time in its low
      // half; remaining is clamped at 0 so the last step lands exactly on the destination.
      int remaining = (this.moveTicks & 0xFFFF) - elapsed;
      int total = this.moveTicks >>> 16;
      if (remaining < 0) {
        remaining = 0;
      }
      // Interpolate between the packed start (high half) and end (low half) positions.
      int startX = (char)(this.velX >>> 16) << 10;
      int endX = (char)this.velX << 10;
      int startY = (char)(this.velY >>> 16) << 10;
      int endY = (char)this.velY << 10;
      // Linear step from start to end: with remaining 0 the result is exactly endX, with remaining
      // equal to total it is startX. Total is never 0 here because applyDirection packs the same
      // nonzero duration into both halves.
      this.preciseX = (endX - (endX - startX) * remaining / total);
      this.preciseY = (endY - (endY - startY) * remaining / total);
      this.tileX = (this.preciseX >> 10);
      this.tileY = (this.preciseY >> 10);
      this.moveTicks = (remaining | total << 16);
      if (remaining == 0)
      {
        setState(-2145320955);
        this.velX = (this.velY = 0);
        this.speed = 88064;
        this.pauseTicks = 500;
        this.stateBits &= 0x3FFFFFFF;
        this.stateBits |= -2147483648;
        this.moveTicks = 0;
      }
      return;
    }
    if ((this.entityFlags & 0x1000000) == 0)
    {
      if (this.velX != 0)
      {
        this.attrBits = (this.velX < 0 ? 524600 : 65842);
        if ((this.velY != 0) && ((this.entityFlags & 0x10000000) == 0))
        {
          this.attrBits |= (this.velY < 0 ? 131601 : 263204);
          // 724/1024 is about 1/sqrt(2), which keeps diagonal speed close to straight speed: a
          // velocity of 43 on both axes becomes 30 on each.
          this.velX = (this.velX * 724 >> 10);
          this.velY = (this.velY * 724 >> 10);
        }
      }
      else if (this.velY != 0)
      {
        this.attrBits = (this.velY < 0 ? 131601 : 263204);
      }
      // Speed is quadrupled after the diagonal scaling, so the scaling stays in proportion.
      if (((Game.viewFlags & 0x8) != 0) && ((this.entityFlags & 0x10000000) == 0))
      {
        this.velX <<= 2;
        this.velY <<= 2;
      }
      int stuckX = 1;
      // A blocked side in dirMask stops movement toward it; X and Y are tried separately, so the
      // walker can slide along a wall.
      if ((this.velX != 0) && ((this.velX < 0 ? (this.dirMask & 0x8) == 0 : (this.dirMask & 0x4) == 0))) {
        // With viewFlags 0x4 set, tryMove's collision check is skipped and the position is set
        // directly.
        if ((Game.viewFlags & 0x4) != 0) {
          setPosition(this.preciseX + this.velX * elapsed, this.preciseY);
          stuckX = 0;
        }
        else if (tryMove(this.preciseX + this.velX * elapsed, this.preciseY)) {
          stuckX = 0;
        }
      }
      int stuckY = 1;
      if ((this.velY != 0) && ((this.velY < 0 ? (this.dirMask & 0x2) == 0 : (this.dirMask & 0x1) == 0))) {
        if ((Game.viewFlags & 0x4) != 0) {
          setPosition(this.preciseX, this.preciseY + this.velY * elapsed);
          stuckY = 0;
        }
        else if (tryMove(this.preciseX, this.preciseY + this.velY * elapsed)) {
          stuckY = 0;
        }
      }
      if (this.pauseTicks != 0)
      {
        this.pauseTicks -= elapsed;
        if (this.pauseTicks > 0)
        {
          if ((this.stateBits & 0x40000000) != 0) {
            this.speed += elapsed * 62;
          }
        }
        else
        {
          if ((this.stateBits & 0x80000000) != 0)
          {
            this.stateBits &= 0x3FFFFFFF;
            this.speed = 44032;
          }
          else if ((this.stateBits & 0x40000000) != 0)
          {
            this.speed = 88064;
            this.stateBits &= 0x3FFFFFFF;
            this.stateBits |= -2147483648;
            this.stateBits |= 33554432;
            setState(-2143223797);
          }
          this.pauseTicks = 0;
        }
      }
      // Blocked on both axes: a pushing walker resets its push timing, otherwise it settles into
      // the idle or side-facing state unless 0x200000 holds the current state.
      if ((stuckX != 0) && (stuckY != 0))
      {
        if ((this.entityFlags & 0x10000000) != 0)
        {
          this.speed = 88064;
          this.pauseTicks = 500;
        }
        if (this.dirMask == 0)
        {
          if ((this.stateBits & 0x40000000) != 0)
          {
            this.stateBits &= -1073741825;
            this.speed = 44032;
            this.pauseTicks = 0;
          }
          if ((this.entityFlags & 0x200000) == 0) {
            setState(-2145320955);
          }
        }
        else if ((this.entityFlags & 0x200000) == 0)
        {
          setState(-2145320946);
        }
      }
      else if (this.dirMask == 0)
      {
        // Moving freely with neither speed bit set starts the 700-tick acceleration phase; bit
        // 0x40000000 adds speed each tick until the pause expires.
        if ((this.stateBits & 0xC0000000) == 0)
        {
          this.stateBits |= 1073741824;
          this.pauseTicks = 700;
        }
        else if ((this.stateBits & 0x80000000) != 0)
        {
          this.pauseTicks = 500;
        }
      }
    }
    // Velocity is per-tick input and is cleared unless 0x10000000 keeps it for the push.
    if ((this.entityFlags & 0x10000000) == 0) {
      this.velX = (this.velY = 0);
    }
  }

  public final boolean onClickAt(int x, int y)
  {
    int blocker;
    if ((blocker = blockerAt(x, y)) != 0)
    {
      if (this.velX == 0)
      {
        // blocker packs the column in bits 6..18 and the row in bits 19 and up; bit 1 relaxes the
        // third-tile check.
        int col = (blocker & 0x7FFC0) >> 6;
        int row = (blocker & 0xFFF80000) >> 19;
        // The walker is nudged 1952 units to whichever side has clear tiles, trying left first and
        // then right.
        if (((MapUnit.isWalkable(col - 1, row)) && (MapUnit.isWalkable(col - 2, row)) && (((blocker & 0x2) != 0) || (MapUnit.isWalkable(col - 3, row)))) || (blockerAt(this.preciseX - 1952, this.preciseY) != 0)) {
          if (((!MapUnit.isWalkable(col + 1, row)) || (!MapUnit.isWalkable(col + 2, row))) && (blockerAt(this.preciseX + 1952, this.preciseY) == 0)) {
            setPosition(this.preciseX + 1952, this.preciseY);
          }
        } else {
          setPosition(this.preciseX - 1952, this.preciseY);
        }
      }
      else if (blockerAt(x, this.preciseY) == 0)
      {
        setPosition(x, this.preciseY);
      }
      if (MapUnit.isWalkable(this.tileX / 13, ((y >> 10) - (this.height >> 11)) / 13))
      {
        attack(60, false);
        Particles.spawnRing(this.tileX, this.tileY - (this.height >> 11), 2);
        if (this.cooldownTicks == 0) {
          this.cooldownTicks = 4000;
        }
        this.velY = 180;
      }
      return false;
    }
    Entity hit = null;
    // Contact damage applies only with no cooldown running; actorsC entries count only when they
    // have flag 0x200.
    if ((this.cooldownTicks == 0) && (((hit = findAt(Game.actorsA, x, y)) != null) || ((hit = findAt(Game.actorsB, x, y)) != null) || (((hit = findAt(Game.actorsC, x, y)) != null) && ((((Actor)hit).flags & 0x200) != 0))))
    {
      attack(40, false);
      Particles.spawnRing(this.tileX + hit.tileX >> 1, this.tileY + hit.tileY >> 1, 2);
      if (this.cooldownTicks == 0) {
        this.cooldownTicks = 4000;
      }
    }
    MapUnit unit;
    if ((unit = findAt(Game.units, x, y)) != null) {
      unit.applyAction();
    }
    setPosition(x, y);
    return true;
  }

  public final void scheduleAction()
  {
    if (((this.dirMask & 0x4) != 0) && ((this.stateBits & 0x8000000) == 0)) {
      return;
    }
    // The four direction handlers are the same except for axis and sign; when scrolling they add
    // speed up to a cap of 117760 instead of checking dirMask.
    this.velX = (-(this.speed >> 10));
    if ((this.stateBits & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.dirMask & 0xB) != 0)
    {
      this.dirMask = 0;
      this.pauseTicks = 0;
      this.stateBits &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void applyFrame()
  {
    if (((this.dirMask & 0x8) != 0) && ((this.stateBits & 0x8000000) == 0)) {
      return;
    }
    this.velX = (this.speed >> 10);
    if ((this.stateBits & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.dirMask & 0x7) != 0)
    {
      this.dirMask = 0;
      this.pauseTicks = 0;
      this.stateBits &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void nextFrame()
  {
    if (((this.dirMask & 0x1) != 0) && ((this.stateBits & 0x8000000) == 0)) {
      return;
    }
    this.velY = (-(this.speed >> 10));
    if ((this.stateBits & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.dirMask & 0xE) != 0)
    {
      this.dirMask = 0;
      this.pauseTicks = 0;
      this.stateBits &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void switchFrameChain()
  {
    if (((this.dirMask & 0x2) != 0) && ((this.stateBits & 0x8000000) == 0)) {
      return;
    }
    this.velY = (this.speed >> 10);
    if ((this.stateBits & 0x8000000) != 0)
    {
      if (this.speed < 117760) {
        this.speed += 29440;
      }
    }
    else if ((this.dirMask & 0xD) != 0)
    {
      this.dirMask = 0;
      this.pauseTicks = 0;
      this.stateBits &= 0x3FFFFFFF;
      this.speed = 44032;
      setState(-2143223800);
    }
  }

  public final void applyDirection(int direction, int sideMask)
  {
    if (((this.entityFlags & 0x1000000) != 0) || ((this.stateBits & 0x8000000) != 0)) {
      return;
    }
    if ((this.dirMask & direction) != 0)
    {
      // Destination is the owner's centre on the cross axis, offset by half the combined width or
      // height on the pushing axis.
      int destX = this.preciseX + ((direction & 0x4) == 0 ? (direction & 0x8) == 0 ? 0 : this.width + this.owner.width >> 1 : -(this.width + this.owner.width) >> 1) + ((direction & 0x3) == 0 ? this.owner.preciseX - this.preciseX : 0);
      int destY = this.preciseY + ((direction & 0x1) == 0 ? (direction & 0x2) == 0 ? 0 : this.height + this.owner.height >> 1 : -(this.height + this.owner.height) >> 1) + ((direction & 0xC) == 0 ? this.owner.preciseY - this.preciseY : 0);
      if (canPlaceAt(destX, destY))
      {
        int duration = Animations.durations[17];
        // Pack start tile (high half) and destination tile (low half).
        this.velX = (destX >> 10 | this.tileX << 16 & 0xFFFF0000);
        this.velY = (destY >> 10 | this.tileY << 16 & 0xFFFF0000);
        // Remaining and total start equal, so the interpolation in advance begins at the start
        // tile.
        this.moveTicks = (duration | duration << 16);
        setState(-2000617455);
      }
    }
    else if ((this.dirMask & sideMask) == 0)
    {
      setState(282132564);
      this.speed = 117760;
      this.stateBits &= 0x3FFFFFFF;
      this.stateBits |= -2147483648;
      this.stateBits |= 33554432;
    }
    else {
      this.speed = 44032;
      this.stateBits &= 0x3FFFFFFF;
    }
    if ((this.dirMask & direction) == 0) {
      if ((direction & 0xC) != 0) {
        this.velX = (((direction & 0x4) != 0 ? -this.speed : this.speed) >> 10);
      }
      else {
        this.velY = (((direction & 0x1) != 0 ? -this.speed : this.speed) >> 10);
      }
    }
    if (this.dirMask != 0)
    {
      this.dirMask = 0;
      this.pauseTicks = 0;
    }
  }

  public final void selectSlot(int slot)
  {
    // Slot 6 opens the camera scroll only when its saved count is positive; other slots save the
    // current kind's lastIndex and cooldown and then load the new kind's.
    if (slot == 6)
    {
      if (this.savedSlots[6] > 0)
      {
        Game.mode = 2;
        Game.cameraTimer = 5000;
        Game.cameraMode = 1;
        beginScroll();
      }
    }
    else
    {
      if (this.kind > 0)
      {
        this.savedFlags[this.kind] = this.lastIndex;
        this.savedSlots[this.kind] = this.cooldown;
      }
      this.kind = slot;
      this.lastIndex = this.savedFlags[this.kind];
      this.cooldown = this.savedSlots[this.kind];
      if ((this.entityFlags & 0x100000) == 0)
      {
        if (this.dirMask == 0) {
          setState(-2145320955);
        }
        else {
          setState(-2145320946);
        }
      }
      if (this.kind == 5) {
        beginScroll();
      } else {
        Game.cameraMode = 1;
        this.stateBits &= -134217729;
      }
    }
  }

  private void beginScroll()
  {
    int i = 0;
    int j = 0;
    if (Game.mode == 2)
    {
      i = ByteUtil.screenWidth << 10;
      j = ByteUtil.screenHeight << 10;
    }
    else
    {
      i = 319488;
      j = 319488;
      Game.cameraMode = 8;
    }
    // Scroll window centred on the walker, then clamped to the world; the fixed size 319488 is 312
    // tiles of 1024 units.
    this.pathIndex = (this.preciseX - (i >> 1));
    this.spawnY = (this.pathIndex + i);
    this.spawnX = (this.preciseY - (j >> 1));
    this.lastX = (this.spawnX + j);
    if (this.pathIndex < 0) {
      this.pathIndex = 0;
    }
    if (this.spawnX < 0) {
      this.spawnX = 0;
    }
    if (this.spawnY > Game.worldW) {
      this.spawnY = Game.worldW;
    }
    if (this.lastX > Game.worldH) {
      this.lastX = Game.worldH;
    }
    updateTileFlag();
    this.stateBits |= 134217728;
    this.speed = 28672;
    this.target = null;
  }

  public final boolean attack(int damage, boolean heavy)
  {
    Game.flagHit = true;
    // The flags are set before the early returns, so even a blocked hit sets Game.flagHit.
    if (((this.entityFlags & 0x40000000) != 0) || ((Game.viewFlags & 0x2) != 0)) {
      return false;
    }
    if (this.cooldownTicks != 0) {
      return false;
    }
    // Health is kept in the low 16 bits of packedSpeed; the high half is kept unchanged on write.
    int i = this.packedSpeed & 0xFFFF;
    if ((i -= damage) <= 0)
    {
      if ((this.entityFlags & 0x8000000) == 0)
      {
        if (Game.canRespawn)
        {
          setState(1642070022);
          Game.markRespawnAt(this.tileX, this.tileY, true);
        }
        else
        {
          setState(heavy ? 1642070108 : 1642070106);
        }
        if (Game.hasBonus) {
          Game.hasBonus = false;
        }
      }
      i = 0;
    }
    this.packedSpeed &= -65536;
    this.packedSpeed |= i;
    Game.lastMove = Game.credits;
    if (i == 0)
    {
      // A kill during the flagged state (stepCount2 nonzero) starts a 6000-tick cooldown, which
      // blocks further hits.
      if (this.stepCount2 != 0) {
        this.cooldownTicks = 6000;
      }
      return true;
    }
    if (heavy) {
      this.cooldownTicks = 4000;
    }
    return false;
  }
}
