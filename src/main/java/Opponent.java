import javax.microedition.lcdui.Graphics;

public class Opponent {

  public Team     level           = null;    // game level / team wrapper
  public int      side            = 0;       // formation index
  int             slot            = 0;       // slot index within the team
  static Ball     ball            = null;    // shared ball reference
  static MatchTimer game          = null;    // shared game/frame reference
  Sprite          sprite          = null;    // own sprite
  Sprite          fallbackSprite  = null;    // fallback sprite

  public Vec2    position        = null;    // position in world coords
  Vec2           velocity        = null;    // direction vector
  public Vec2    target          = null;    // where we're trying to go

  public int heading     = -1;    // current direction index
  Vec2   previousPosition = new Vec2( 0, 0 );
  Vec2 fallbackTarget    = new Vec2( 0, 0 ); // target used without neighbours

  static Vec2 scratch = new Vec2( 0, 0 ); // reusable temp vector

  static long     gameTime        = 0;      // current game tick
  public long     decisionTime    = 0;      // when we may act again
  int             distSq          = 0;      // squared distance to the ball
  public int      targetDist      = 0;      // squared distance to current target
  // Stamina and thrust systems
  public int    stamina    = 50; // Current stamina level
  public int    staminaCap = 50;  // Maximum stamina capacity
  public int    staminaLimit = 50; // Upper limit for stamina growth
  int            thrust          = 50;      // current forward thrust (0 while coasting)
  public int     maxThrust       = 50;      // thrust when actively pushing
  public int     skill           = 50;      // skill level
  byte      kind            = 2;       // player role
  boolean         boosting        = false;   // currently boosting
  boolean         coasting        = false;   // currently unpowered
 public  int      liftTimer       = 0;       // ms remaining of lift
  public int      hitTimer        = 0;       // ms remaining of post-hit coast
  int             speedTick       = 0;       // counter for stamina cap growth
  int             accumulator     = 0;       // ticks since last 1/64 step
  Vec2       predictedTarget = new Vec2( 0, 0 ); // calculated intercept point
  boolean         passing         = false;   // trying to pass a defender
  public boolean  inRange         = false;   // in position to attack the goal
  public boolean  showMarker      = false;   // show the marker
  boolean         inOwnHalf       = true;    // in his own team's half

  public boolean  isActive        = false;   // I control the ball
  boolean         nearby          = false;   // close enough to the ball this frame
  boolean         selected        = false;   // outlined in debug view
  boolean         enabled         = true;    // decideAction() is active
  boolean         pendingDecision = true;    // decideAction() has not run this turn

  static Opponent[] neighbours       = new Opponent[14]; // players within sight range
  byte         neighbourCount  = 0;       // count of players in neighbours[]
  int             sightRange      = 2240; // how far other players are seen
  Vec2       searchCentre    = new Vec2( 0, 0 ); // point we search around

  // Stuck detection
  static int         lastDistSq      = 0;       // distSq from last pass
  static int         stuckCount      = 0;       // how many passes distance grew

  // Decision making
  // Aggression tuning per tackle strength (0-16).
  // Index = strength, value = base chance to win the ball (0-100)
  static final byte[] aggressionByLevel = { 0, 25, 30, 35, 40, 50, 60, 20,
                                           25, 30, 35, 40, 45, 50, 60, 70, 80 };

  byte              attackPower     = 0;       // strength of the last lunge
  int              knockForce      = 0;       // force of a knock-down (0: his own lunge)
  long lastSeenTime    = 0;
  boolean           finished        = false;
  boolean           waitingForStart = false;
  long lastSpawnTime   = 0;
  boolean           finishing       = false;
  int            timesPressed    = 0;
  boolean           penalized       = false;
  boolean           wasPlayer       = false;
  public boolean    wasActive       = false;
  public boolean    overlapping     = false;
  int            stateCode       = 0;
  public int     pendingCommand  = 5;       // deferred state change for queue
  boolean           hasNeighbour    = false;   // has anyone to avoid?
  boolean           onScreen        = true;    // visible in viewport?
  boolean           highlighted     = false;   // the player a restart is built around
  long              tackleCooldown  = 0;       // ms until the next tackle try
  int            diveLane        = -1;

  // Vertical draw offset while lifted
  int                liftOffset      = 0;

  // Lookup: direction index to animation frame
  static byte[]       frameForHeading = { 0, 0, 0, 1, 1, 1, 0, 0, 0 };

  // Construction and lifecycle
  public Opponent( MatchTimer g, Team lv, int zone,
                int slotIndex,
                Sprite spr1, Sprite spr2 ) {
    game = g;
    ball = game.gameView;
    level = lv;
    side = zone;
    slot = slotIndex;
    sprite = spr1;
    fallbackSprite = spr2;

    // Set up starting position
    int yOffset = level.flipped ? -256 : 256;
    // Slots line up 256 apart leftward from x 640. For example, slot 2 starts at 128, and y starts
    // 256 off 7360 on the team's side.
    position = new Vec2( 640 - ( slot << 8 ), 7360 + yOffset );
    velocity = new Vec2( 0, 0 );
    target = new Vec2( 640, 0 );
    decisionTime = 0;
  }

  public final void setHeading( int dir ) {
    // Out-of-range headings fall back to the level's default direction.
    if ( dir < 0 || dir > 7 ) dir = level.state;
    if ( dir != heading ) {
      heading = dir;
      velocity.setDirection( heading );
      updateSprite();
    }
  }

  final void stopCoasting() {
    if ( !coasting ) return;
    coasting = false;
    thrust = maxThrust;
  }

  final void startCoasting() {
    coasting = true;
    boosting = false;
    thrust = 0;
  }

  public final void toggleCoasting() {
    if ( coasting ) stopCoasting();
    else startCoasting();
  }

  public final void toggleBoost() {
    if ( boosting ) stopBoost();
    else startBoost();
  }

  final void stopBoost() {
    boosting = false;
    thrust = maxThrust;
  }

  final void startBoost() {
    // Boost needs at least 10 stamina. It also clears coasting and restarts the 1/64 accumulator.
    if ( stamina < 10 ) return;
    accumulator = 0;
    boosting = true;
    coasting = false;
    thrust = maxThrust + ( maxThrust >> 1 );
  }

  final void updateSprite() {
    // Normal 8-direction control
    if ( CardGameCanvas.gameMode != 2 && stateCode != 45 ) {
      sprite.setSequence( heading );
    }
  }

  // Formation helpers
  final boolean isAheadOfPlayer() {
    boolean abovePlayer = position.y < ball.pos.y;
    if ( level.flipped ) abovePlayer = !abovePlayer;
    if ( !level.hasBall ) abovePlayer = !abovePlayer;
    return abovePlayer;
  }

  // Neighbour avoidance
  final boolean updateNeighbours() {
    if ( neighbourCount == 0 ) {
      setTarget( fallbackTarget );
      return false;
    }
    hasNeighbour = false;
    int count = 0;
    int totalWeight = 0;
    Vec2 totalForce = new Vec2( 0, 0 );
    for ( int i = neighbourCount - 1; i >= 0; i-- ) {
      int neighbourDistSq = position.distanceSq( neighbours[i].position );

      // Only repel from very close neighbours
      if ( neighbourDistSq <= 14400 ) { // 120u threshold
        hasNeighbour = true;
        // Push away: direction away from neighbour, weighted by closeness
        scratch.copyFrom( position );
        scratch.subtract( neighbours[i].position );
        scratch.normalize();
        // Weight falls from 16 at zero distance to 0 at the 14400 limit (120 units). For example,
        // 3600 gives 16 - 4 = 12, so the push is scaled by 48.
        int weight = 16 - ( neighbourDistSq / 900 ); // closer = stronger
        scratch.scale( weight << 2 );
        totalForce.add( scratch );
        count++;
      }
    }

    // Apply avoidance as subtle nudge on top of the stored target
    if ( count > 0 ) {
      // Scaling by 64/count and then shifting 6 turns the summed pushes into roughly their mean.
      // Integer division makes it slightly smaller: 3 pushes get 21/64 rather than 1/3.
      totalForce.scale( 64 / count );
      totalForce.shift( 6 );
      target.add( totalForce );
    }

    // No neighbour influence - chase the stored target directly
    if ( !hasNeighbour )
      setTarget( fallbackTarget );

    return hasNeighbour;
  }

  // Target selection for the current role
  final boolean isValidTarget( Vec2 pt ) {
    if ( pt == null ) return false;
    if ( side == level.currentIndex || side == level.focusIndex ) return true;
    if ( kind == 2 ) {
      // Only targets on the same half
      if ( pt.x > ( 160 << 5 ) )
        return previousPosition.x > ( 160 << 5 );
      else
        return previousPosition.x < ( 160 << 5 );
    }
    return false;
  }

  final void updateTarget() {
    if ( side == level.currentIndex ) {
      target.copyFrom( level.opponent.players[level.opponent.focusIndex].position );
      randomizeTarget();
    } else {
      if ( neighbourCount == 0 ) return;
      // Average the positions of nearby players and aim between them
      target.set( 0, 0 );
      for ( int i = neighbourCount - 1; i >= 0; i-- )
        target.add( neighbours[i].position );
      target.add( ball.pos );
      target.scale( 64 / ( neighbourCount + 1 ) );
      target.shift( 6 );
    }
  }

  final void randomizeTarget() {
    // The jitter is -640..640 in steps of 64 on each axis, then clamped to the field.
    target.addX( ( GameMidlet.randomInt( 21 ) - 10 ) << 6 );
    target.addY( ( GameMidlet.randomInt( 21 ) - 10 ) << 6 );
    target.clampToField();
  }

  final void aimAt( Vec2 pt ) {
    target.subtract( pt );
    target.normalize();
    target.scale( 16 + GameMidlet.randomInt( 30 ) );
    target.add( pt );
  }

  final void checkStuck() {
    if ( isActive || !ball.inPlay ) return;
    if ( CardGameCanvas.gameMode != 0 ) return;
    if ( hitTimer > 0 ) return;
    if ( distSq > lastDistSq ) {
      stuckCount++;
    } else {
      stuckCount = 0;
    }
    // lastDistSq and stuckCount are static, so each call compares against whichever instance ran
    // checkStuck last.
    lastDistSq = distSq;
    // Two passes in a row of growing ball distance count as stuck, and the player is re-aimed at
    // ball.predicted.
    if ( stuckCount >= 2 ) {
      target.copyFrom( ball.predicted );
      steerTowardTarget();
      stuckCount = 0;
    }
  }

  final void move() {
    if ( thrust > 0 ) {
      // thrust and ticks are both 1/64 fixed point. With thrust 50 and 64 ticks, speed is 50, and
      // position moves by velocity*50 >> 6.
      int speed = ( thrust * game.ticks ) >> 6;
      position.x += ( velocity.x * speed ) >> 6;
      position.y += ( velocity.y * speed ) >> 6;

      // 7360 is the starting y line used in the constructor. The XOR with flipped makes inOwnHalf
      // mean the team's own half for either team.
      inOwnHalf = level.flipped ^ ( position.y < 7360 );
      if ( inOwnHalf ) level.fatigue++;
    }
  }

  final Vec2 predictPosition() {
    scratch.copyFrom( velocity );
    // The result is the shared static scratch, which the next scratch user overwrites. Copy it
    // before calling anything else.
    scratch.scale( 20 );
    scratch.add( position );
    return scratch;
  }

  final void findNeighbours() {
    neighbourCount = 0;
    if ( kind == 4 && !level.hasBall ) {
      searchCentre.copyFrom( previousPosition );
    } else {
      searchCentre.copyFrom( velocity );
      searchCentre.scale( 8 );
      searchCentre.add( position );
    }
    // This scans opponent slots 10 down to 0, so at most 11 entries land in neighbours[14] and the
    // array cannot overflow.
    for ( int i = 10; i >= 0; i-- ) {
      scratch.copyFrom( searchCentre );
      scratch.subtract( level.opponent.players[i].position );
      if ( Math.abs( scratch.x ) < sightRange &&
          Math.abs( scratch.y ) < sightRange ) {
        // neighbours is static, so each call replaces the list seen by every instance. Only
        // neighbourCount is kept per instance.
        neighbours[neighbourCount] = level.opponent.players[i];
        neighbourCount++;
      }
    }
  }

  final synchronized void update() {
    CardGameCanvas.planner.player = this;
    hasNeighbour = false;
    // isActive is refreshed before updateRanking and decideAction, which both read it.
    // updateRanking also sets nearby, which decideAction requires, so their order matters.
    isActive = ball.owner == this;
    updateStamina();
    updateRanking();
    decideAction();
    flushCommand();
    CardGameCanvas.planner.updateMovement();

    // Time for the next decision? Re-evaluate the whole field.
    if ( decisionTime < gameTime ) {
      // The decision delay is 550 - 2*skill gameTime units; skill 50 gives 450. skill must stay
      // below 275 or the delay goes negative and every frame re-decides.
      decisionTime = gameTime + ( 550 - ( skill << 1 ) );
      pendingDecision = true;
      findNeighbours();
      if ( showMarker ) checkStuck();
      CardGameCanvas.planner.updateState();
      CardGameCanvas.planner.updateDefence();
    }

    // When marker is shown and ball is live, maintain marker heading.
    // Otherwise move toward the target.
    if ( !showMarker || !ball.inPlay ) {
      steerTowardTarget();
    }

    // Sync heading with velocity every frame (except hit recovery)
    if ( hitTimer <= 0 ) {
      // This resets velocity to the plain heading vector every frame. The aimed lunge velocity set
      // in tackle therefore lasts only while hitTimer runs.
      velocity.setDirection( heading );
    }

    move();
  }

  final void updateStamina() {
    if ( inRange && showMarker && CardGameCanvas.gameMode != 2 )
      CardGameCanvas.updateScroll();

    // Hit recovery timer
    if ( hitTimer > 0 ) hitTimer = (int)( hitTimer - game.elapsedMs );
    else hitTimer = 0;

    // Lift: tick timer and ease the visual offset in and out
    if ( liftTimer > 0 ) {
      liftTimer = (int)( liftTimer - game.elapsedMs );
      if ( liftOffset < 20 ) { // visual offset (not altitude)
        // The offset eases in and out at 2 per frame, so reaching 20 or returning to 0 takes 10
        // frames.
        liftOffset += 2;
        if ( liftOffset > 20 ) liftOffset = 20;
      }
    } else if ( liftOffset > 0 ) {
      liftOffset -= 2;
      if ( liftOffset < 0 ) liftOffset = 0;
    }

    // Nothing to do when stamina is full and not boosting
    if ( !boosting && stamina == staminaCap && staminaCap == staminaLimit )
      return;

    // Every 64 ticks make one stamina point. The remainder is kept by the modulo below, so 150
    // ticks give 2 points and carry 22.
    accumulator += game.ticks;
    if ( boosting ) {
      stamina -= ( accumulator / 64 );
      if ( stamina <= 0 ) {
        // Emptying stamina while boosting costs a tenth of the cap, for example 50 becomes 45. A
        // cap below 10 loses nothing.
        staminaCap -= staminaCap / 10;

        stopBoost();
      }
    } else {
      if ( stamina < staminaCap ) {
        stamina += ( accumulator / 64 );
      } else if ( staminaCap < staminaLimit ) {
        speedTick += ( accumulator / 64 );
        // Once stamina reaches the cap, the cap grows by 1 for every 21 accumulated points, until
        // it reaches staminaLimit.
        if ( speedTick > 20 ) {
          staminaCap++;
          speedTick -= 20;
        }
      }
    }
    accumulator = accumulator % 64;
  }

  final void flushCommand() {
    if ( pendingCommand > 0 && stateCode != pendingCommand )
      CardGameCanvas.planner.enterState();
  }

  final void decideAction() {
    if ( !enabled || !pendingDecision || !nearby || isActive ) return;
    // Clearing this before any branch allows one attempt per decision window, whether or not the
    // player takes the ball.
    pendingDecision = false;

    if ( kind == 0 ) {
      if ( CardGameCanvas.gameMode == 2 ) {
        if ( ball.airborne ) return;
        // In mode 2 the ball is taken either unbounced by a grounded player or after a bounce by a
        // lifted one.
        if ( ( ball.bounces == 0 && liftTimer == 0 ) ||
            ( ball.bounces >= 1 && liftTimer >= 1 ) ) {
          becomeActive();
          CardGameCanvas.subMode = 55;
        }
      } else if ( ball.inPlay || ball.goalKick ) {
        // Standard mode: of a dead ball the keeper takes only his goal kick
        if ( ball.height != 0 && GameMidlet.randomInt( skill ) < 10 ) {
          if ( GameMidlet.randomInt( 100 ) < 60 )
            ball.kickFrom( this );
        } else {
          if ( ball.owner != null )
            ball.owner.releaseSlot();
          becomeActive();
        }
      }
    } else {
      // Regular field player decides to chase
      if ( CardGameCanvas.gameMode == 2 ) {
        if ( !onScreen ) return;
        if ( ( ball.height == 0 || liftTimer > 0 ) && ball.owner == null )
          becomeActive();

      } else if ( ball.owner == null ) {
        // An unbounced free ball is always taken. After 1 or 2 bounces it is a roll between taking
        // and kicking, and from 3 bounces on nothing happens.
        if ( ball.bounces == 0 ) {
          becomeActive();
        } else if ( ball.bounces < 3 ) {
          GameMidlet.randomInt( ball.bounces + 1 );
          if ( GameMidlet.randomInt( ball.bounces + 1 ) == 0 ) {
            becomeActive();
          } else if ( GameMidlet.randomInt( ball.bounces + 1 ) > 0 ) {
            ball.kickFrom( this );
          }
        }
      } else {
        // Someone else has the ball
        if ( hitTimer > 0 ) {
          ball.owner.knockDown( attackPower );
          ball.kickFrom( this );
        } else {
          tackle( 2 );
        }
      }
    }
  }

  // Ball control and slot release
  final void becomeActive() {
    ball.setOwner( this );
    isActive = true;
    level.hasBall = true;
    pendingDecision = false;
    CardGameCanvas.planner.updateRecovery();
  }

  final void releaseSlot() {
    ball.setOwner( null );
    isActive = false;
    level.hasBall = false;
    pendingDecision = false;
    decisionTime = gameTime + ( 550 - ( skill << 1 ) );
  }

  final void setTarget( Vec2 pt ) {
    target.copyFrom( pt );
    if ( kind != 0 && !ball.ready ) {
      int yShift = level.adjust << 6;
      if ( level.flipped ) yShift = -yShift;
      target.addY( yShift );
    }
  }

  final boolean isInOwnPenaltyArea() {
    // The zone is x 2528..7712, in his own half, within 2112 of targetPos (his own goal) in y.
    if ( !inOwnHalf || position.x < 2528 || position.x > 7712 )
      return false;
    if ( Math.abs( level.targetPos.y - position.y ) < 2112 )
      return true;
    return false;
  }

  final void pushAside() {
    int reach = 10;
    if ( !onScreen ) return;
    // Push the nearest player aside when it is too close
    Opponent p = level.opponent.nearestPlayer( position );
    if ( Math.abs(
        position.y - p.position.y ) <= reach << 6 ) {
      int dx = position.x - p.position.x;
      if ( Math.abs( dx ) < reach << 6 ) {
        if ( dx < 0 )
          p.position.addX( 320 );
        else
          p.position.addX( -320 );
      }
    }
  }

  final void knockDown( int force ) {
    releaseSlot();
    pendingCommand = 45;
    knockForce = force;
  }

  final void moveTo( Vec2 pt ) {
    pendingCommand = 40;
    target.copyFrom( pt );
  }

  public final void tackle( int strength ) {
    Opponent p = ball.owner;
    // 3840 is the outer squared range for any reaction. The lunge below can fire up to this range,
    // but the challenge needs 960.
    if ( p == null || level.hasBall || distSq > 3840 )
      return;

    // Get the tackle's strength tier and limit to 0-16 range
    int tier = Math.max( 0, Math.min( strength, 16 ) );

    // Strong enough: lunge toward the ball
    if ( tier > 8 && hitTimer == 0 ) {
      hitTimer = 1000; // 1 second recovery
      // A lunge uses boost thrust (1.5x; 50 becomes 75) without spending stamina.
      thrust = maxThrust + ( maxThrust >> 1 ); // faster lunge

      attackPower = (byte)tier;
      velocity.x = ball.pos.x - position.x; // aim at the ball
      velocity.y = ball.pos.y - position.y;
      if ( velocity.x != 0 || velocity.y != 0 ) {
        heading = MatchConstants.zoneIndex( velocity.x, velocity.y );
      }
      // Adding 8 moves the heading into the second bank of frames, used for the kick animation, so
      // this skips setHeading's 0-7 check.
      heading += 8;
      velocity.normalize();
      // Scaling by 48 and shifting 6 leaves the lunge vector at 3/4 of the normalized length.
      velocity.scale( 48 );
      velocity.shift( 6 );

      CardGameCanvas.planner.restartState();
      sprite.setSequence( heading ); // kick animation
    }

    // Too far away to challenge
    if ( distSq > 960 )
      return;

    // Above tier 13 and with the ball in play, a roll over 40 (23 of the 64 values) hands the play
    // to game.onEvent and skips the steal roll.
    if ( tier > 13 && ball.inPlay && GameMidlet.randomInt( 64 ) > 40 ) {
      game.onEvent( this, isInOwnPenaltyArea() );
      return;
    }

    // Chance of winning the ball. The stronger the tackle, the more
    // likely the field player wins it.
    int stealChance = aggressionByLevel[tier];
    // Compare skill of both players
    stealChance += ( skill - p.skill ) >> 2;

    // Strong tackles can steal the ball, weak tackles usually do not
    int force = powerToDistance( tier );
    if ( GameMidlet.randomInt( 100 ) < stealChance ) {
      p.knockDown( force );
      becomeActive();
    } else {
      // force - 32 is 4*tier, so tier 10 kicks the ball loose when the roll is under 40 of
      // 64.
      if ( force - 32 > GameMidlet.randomInt( 64 ) )
        ball.kickFrom( this );
    }
  }

  // Ranking - finds the players nearest to the ball each frame
  final void updateRanking() {
    if ( stateCode == 80 ) {
      // This value fails every distance test here and the 160000 cut in updateNearest, and nearby
      // is cleared, so the player is left out of ranking and never takes the ball.
      distSq = ( 0x7FFFFFFF >> 3 );
      nearby = false;
      return;
    }

    // How close to the ball is this player?
    distSq = position.distanceSq( ball.pos );
    nearby = distSq <= 320;
    if ( CardGameCanvas.gameMode == 2 ) {
      if ( CardGameCanvas.subMode == 35 ) return;
      nearby = distSq <= 5120;
      if ( showMarker ) {
        if ( CardGameCanvas.subMode == 25 ) {
          nearby = nearby && ( liftTimer > 0 );
        } else {
          nearby = nearby && CardGameCanvas.headerJump;
        }
      }
    } else if ( hitTimer > 0 ) {
      nearby = distSq <= 480;
    }
    int rankDistSq = distSq;

    // Players on the far side of the ball count at double distance, so those behind it rank first.
    if ( isAheadOfPlayer() && ball.inPlay )
      rankDistSq = distSq << 1;

    if ( kind == 0 ) {
      nearby = rankDistSq <= 640;
      if ( !ball.goalKick && !isActive && ball.owner != null ) return;
    } else {
      // Formation-based awareness
      if ( position.y < level.limitB ) {
        level.limitB = position.y;
        level.nextB = slot;
      } else if ( position.y > level.limitA ) {
        level.limitA = position.y;
        level.nextA = slot;
      }

      // Passing awareness: are we in the zone to pass a defender?
      passing = false;
      inRange = false;
      if ( level.hasBall ) {
        if ( !isAheadOfPlayer() ) {
          passing = position.y > level.opponent.limitB;
          if ( level.flipped ) passing = !passing;
        }
        // 875 << 8 is 224000 squared, about 473 units from basePos.
        inRange = isActive && position.distanceSq( level.basePos ) < ( 875 << 8 );
      }
    }

    // The level keeps the best two: nearestDistSq/nearestSlot for the nearest and
    // secondDistSq/secondSlot for the runner-up. -1 marks an empty rank. A new best pushes the old
    // best down to second.
    if ( rankDistSq < level.secondDistSq || level.secondDistSq == -1 ) {
      if ( rankDistSq < level.nearestDistSq | level.nearestDistSq == -1 ) {
        level.secondSlot = level.nearestSlot;
        level.secondDistSq = level.nearestDistSq;
        level.nearestSlot = slot;
        level.nearestDistSq = rankDistSq;
      } else {
        level.secondSlot = slot;
        level.secondDistSq = rankDistSq;
      }
    }
  }

  final void updateNearest() {
    if ( isActive ) return;
    if ( distSq > 160000 ) return;
    int d = position.distanceSq( level.aimPoint );
    if ( d < level.aimDistSq || level.aimDistSq == -1 ) {
      level.target = this;
      level.aimDistSq = d;
    }
  }

  final void steerTowardNearest() {
    if ( level.target != null ) {
      setHeading( MatchConstants.zoneIndex( level.target.position.x - position.x,
          level.target.position.y - position.y ) );
    }
  }

  public final void performAction() {
    if ( !isActive ) {
      if ( level.frozen ) {
        level.lock();
      }
      return;
    }
    if ( level.target == null ) return;

    // Pass check: sometimes pass instead of shooting
    if ( level.target.passing && ball.inPlay && GameMidlet.randomInt( 100 ) < 60 ) {
      game.setMessageId( 269 );
      ball.resetToKeeper();
      return;
    }

    Vec2 aim = null;

    // Pick shot power based on distance to the target player
    int distToGoal = 0;
    distToGoal = ball.pos.distanceSq( level.target.position );
    int power;
    // The bounds are 10240 and 57600 squared, about 101 and 240 units.
    if ( distToGoal < ( 40 << 8 ) ) {
      power = 1; // point-blank
    } else if ( distToGoal > ( 225 << 8 ) ) {
      power = 7; // long range
      CardGameCanvas.scrollY = 2;
    } else {
      power = 4; // mid range
      CardGameCanvas.scrollY = 1;
    }

    aim = level.target.predictIntercept( power );

    level.lockControl();
    kickTo( aim, power );
  }

  final Vec2 predictIntercept( int power ) {
    predictedTarget.copyFrom( position );
    // A coasting player is treated as standing still, and the intercept is its current position.
    if ( !coasting ) {
      // Shot speed for this power (fixed point, >> 6 after multiplication)
      int shotSpeed = 384 * powerToDistance( power ) >> 6;
      int shotSpeedSq = shotSpeed * shotSpeed >> 6;

      int vX = ( velocity.x * thrust ) >> 6;
      int vY = ( velocity.y * thrust ) >> 6;

      int dX = position.x - ball.pos.x;
      int dY = position.y - ball.pos.y;

      int distSqToBall = ( dX * dX >> 6 ) + ( dY * dY >> 6 );
      int cross = ( dX * vY >> 6 ) - ( dY * vX >> 6 );

      // Time until a shot from the ball meets us while we keep moving
      int t = (int)( ( MatchConstants.sqrt( (long)shotSpeedSq * distSqToBall - ( cross * cross >> 6 << 6 ) )
          + ( ( dX * vX >> 6 ) + ( dY * vY >> 6 ) ) << 6 )
          / ( shotSpeedSq - ( ( vX * vX >> 6 ) + ( vY * vY >> 6 ) ) ) ) >> 6;

      predictedTarget.copyFrom( velocity );
      predictedTarget.scale( t );
      predictedTarget.add( position );
    }

    moveTo( predictedTarget );
    return predictedTarget;
  }

  final void shootAtGoal() {
    int centerX = level.basePos.x;
    int oppX = level.opponent.players[0].position.x;

    // Choose which side to aim at based on goalie position
    int offset = ( 110 - GameMidlet.randomInt( skill ) ) * 960 / 2 / 100;
    int diff = oppX - centerX;
    // A keeper within 128 of centre gets a random side: -1 aims right and 0 aims left.
    if ( Math.abs( diff ) < 128 ) diff = GameMidlet.randomInt( 2 ) - 1;

    if ( diff < 0 ) {
      ball.shotX = centerX + offset;
    } else {
      ball.shotX = centerX - offset;
    }

    // Pick shot power
    int powerRoll = GameMidlet.randomInt( skill + 30 );
    int power;
    if ( powerRoll > 70 ) {
      power = 2;
    } else if ( powerRoll > 30 ) {
      power = 1;
    } else if ( powerRoll > 10 ) {
      power = 0;
    } else {
      power = 3;
    }

    // Map power level to CardGameCanvas.scrollY
    int oldScroll = CardGameCanvas.scrollY;
    // kickTo reads scrollY as the scroll argument for setPower, so the chosen power is placed
    // there for the kick and the old value is restored afterwards.
    CardGameCanvas.scrollY = power;
    int powerLevel = 12 + ( GameMidlet.randomInt( skill ) / 10 );

    kickTo( new Vec2( ball.shotX, level.basePos.y ), powerLevel );
    CardGameCanvas.scrollY = oldScroll;
  }

  public final void kickTo( Vec2 goal, int strength ) {
    // Only the current ball owner can kick. The kick always ends with releaseSlot, which clears
    // ownership and restarts the decision delay.
    if ( ball.owner != this ) return;
    if ( ball.resetFlag && CardGameCanvas.gameMode == 0 ) return;
    int power = powerToDistance( strength );
    int oldScroll = CardGameCanvas.scrollY;
    if ( !ball.inPlay ) {
      ball.clearState();
      if ( stateCode == 25 ) {
        sprite.setSequence( 1 );
        stopCoasting();
      }
    }
    if ( goal == null && inRange ) {
      goal = level.basePos.copy();
      goal.addX( CardGameCanvas.scrollX );
      ball.shotX = goal.x;
      // A shot at basePos scrolled by scrollX passes scrollY rounded to units of 64 instead of the
      // raw value.
      oldScroll = ( CardGameCanvas.scrollY + 128 ) >> 6;
      level.opponent.players[0].decisionTime = 0; // Reactivate keeper
    }
    if ( goal != null ) {
      // Build direction vector toward the target
      ball.vel.x = goal.x - ball.pos.x;
      ball.vel.y = goal.y - ball.pos.y;
      ball.spin = MatchConstants.zoneIndex( ball.vel.x, ball.vel.y );
      ball.vel.normalize();
      ball.vel.scale( 48 );
      ball.vel.shift( 6 );
    } else {
      // Fallback: kick in the player's heading direction
      ball.vel.setDirection( heading );
    }
    ball.setPower( power, oldScroll );
    releaseSlot();
  }

  static final int powerToDistance( int strength ) {
    // (min(16, s) << 6) >> 4 is 4*min(16, s), so inputs 0..16 map to 32..96. For example, 10 gives
    // 72.
    return ( 32 + ( ( Math.min( 16, strength ) << 6 ) >> 4 ) );
  }

  final void steerTowardTarget() {
    if ( stateCode == 25 && waitingForStart ) return;

    if ( stateCode == 45 ) return; // Skip for waiting opponents

    if ( passing && ball.inPlay ) {
      // Nudge target so players dodge defenders
      if ( level.flipped )
        target.addY( ( 10 << 6 ) - skill );
      else
        target.addY( -( 10 << 6 ) + skill );
    }
    targetDist = target.distanceSq( position );
    // 3 << 6 is 192 squared, the same radius as isNear. Inside it the player faces level.state and
    // coasts.
    if ( targetDist < ( 3 << 6 ) ) {
      targetDist = 0;
      if ( !coasting ) {
        setHeading( level.state );
        startCoasting();
      }
    } else {
      stopCoasting();
      // Calculate direction toward target
      setHeading( MatchConstants.zoneIndex( target.x - position.x, target.y - position.y ) );
    }
  }

  final void faceTowards( Vec2 p ) {
    setHeading( MatchConstants.zoneIndex( p.x - position.x, p.y - position.y ) );
  }

  final void holdTarget() {
    target.copyFrom( position );
  }

  // Just came out of a lunge
  final boolean isOffBalance() {
    return hitTimer > 0;
  }

  final boolean isNear( Vec2 c ) {
    return position.distanceSq( c ) < 192;
  }

  // Drawing
  final void draw( Graphics g ) {
    // Project to viewport and hide if offscreen
    scratch.copyFrom( position );
    onScreen = CardGameCanvas.toSetPieceView( scratch );
    if ( !onScreen ) return;

    // Restore stamina, but not while a boost spends it
    if ( !boosting ) stamina = staminaCap;

    // Lift: offset upward only for visual height
    if ( liftTimer > 0 ) {
      scratch.y -= liftOffset;
    }

    // Human-controlled player indicator
    if ( level.human && this == level.activePlayer ) {
      g.setColor( 0x00FF00 ); // green
      CardGameCanvas.drawDirectionArrow( g, scratch.x,
          scratch.y - 32, 0 );
    }

    if ( kind == 0 ) {
      if ( !coasting ) {
        if ( boosting )
          level.keeperSprite.advance( game.elapsedMs << 1 );
        else
          level.keeperSprite.advance( game.elapsedMs );
      }
      level.keeperSprite.draw( g, scratch.x, scratch.y );
    } else {

      fallbackSprite.advance( game.elapsedMs );
      fallbackSprite.draw( g, scratch.x, scratch.y );
    }
  }

  final void drawAt( Graphics g, int cx, int cy ) {
    int vx = ( ( position.x * MatchConstants.unitScale ) >> 12 ) - cx;
    // The screen window is -24..200 by -24..232. Offscreen marked players still get a cursor.
    onScreen = vx > -24 && vx < 200;
    int vy = ( ( position.y * MatchConstants.unitScale ) >> 12 ) - cy;
    onScreen = onScreen && vy > -24 && vy < 232;
    if ( !onScreen ) {
      if ( showMarker )
        CardGameCanvas.drawCursor( g, vx, vy, 2, true );
      return;
    }

    if ( kind == 0 ) {
      // a lunge adds 8 to the heading (tackle); the keeper's frames follow the direction
      int frame = frameForHeading[heading & 7];
      if ( level.flipped ) frame += 2;
      if ( liftTimer > 0 )
        frame += 4;
      if ( frame != level.keeperSprite.getSequence() )
        level.keeperSprite.setSequence( frame );
      if ( !coasting ) level.keeperSprite.advance( game.elapsedMs );
      level.keeperSprite.draw( g, vx, vy );
    } else {
      if ( !coasting ) {
        if ( boosting )
          sprite.advance( game.elapsedMs << 1 );
        else
          sprite.advance( game.elapsedMs );
      }
      if ( CardGameCanvas.debugEnabled ) {
        CardGameCanvas.drawText( g, Integer.toString( stateCode ), vx + 8,
            vy + 4, 0, false );
        if ( stateCode == 45 && selected ) {
          g.drawRect( vx - 8, vy - 8, 16, 16 );
        }
      }

      if ( level.human ) {
        if ( showMarker ) {
          int stance = 0;
          if ( !level.hasBall && distSq <= 3840 ) stance = 1;
          if ( inRange || ( !level.hasBall && distSq < 960 ) ) stance = 2;
          CardGameCanvas.drawSprite( g, CardGameCanvas.imgHud, vx - 8, vy - 8, 16, 16, stance,
              0 );
          if ( this.isActive ) {
            ball.drawBall( g, cx, cy );
          }
          // The clip is reset to the full screen before the bar is drawn under the player.
          g.setClip( 0, 0, 176, 208 );
          if ( game.screen.charge > 0 ) {
            // The bar is capped at 16 pixels. It turns red at 8 or more when this player does not
            // hold the ball.
            int attackWindow = Math.min( game.screen.charge, 16 );
            // Outline for readability
            g.setColor( 0x000000 );
            g.drawRect( vx - 9, vy + 7, attackWindow + 1, 4 );
            // Fill
            g.setColor( 0x0000FF );
            if ( !this.isActive )
              if ( attackWindow >= 8 )
                g.setColor( 0xFF0000 );
            g.fillRect( vx - 8, vy + 8, attackWindow, 3 );
          }
        } else {
          if ( this == level.activePlayer ) {
            showMarker = true;
          }
        }
      }
      sprite.draw( g, vx, vy );
    }
  }
}
