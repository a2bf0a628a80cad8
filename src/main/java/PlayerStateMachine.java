/**
 * Event-driven finite state machine controlling player AI behaviour.
 *
 * <p>Each player has a current finite-state-machine state.  Separate
 * dispatcher methods split the per-frame work into independent concerns:</p>
 *
 * <ul>
 *   <li><b>{@link #updateState()}</b> &mdash; game-logic state: triggers state
 *       transitions, reacts to ball/event conditions, and fires sub-decisions.</li>
 *   <li><b>{@link #updateMovement()}</b> &mdash; action and idle behaviour for
 *       the current state.</li>
 *   <li><b>{@link #updateDefence()}</b> &mdash; sets {@code player.target}
 *       for the current state.</li>
 * </ul>
 */
public class PlayerStateMachine {

    /** The ball/match controller. */
    Ball match;

    /** The player this state machine controls. */
    Opponent player;

    /**
     * Create a new state machine bound to the given match controller.
     *
     * @param match ball/match controller
     */
    public PlayerStateMachine(Ball match) {
        // Only the match is bound here; player must be assigned before any dispatcher runs,
        // because every dispatcher and handler reads it without a null check.
        this.match = match;
    }

    // ==================================================================
    //  Dispatchers
    // ==================================================================

    /**
     * Switch to the pending state and run its entry action.
     * Does nothing once the player is in state 80.
     */
    final void enterState() {
        // State 80 is terminal. Once it is entered, later pending commands are ignored and no
        // entry action runs again, so the state 80 block below runs once each time the state is
        // reached. In this case pendingCommand is left as it was.
        if (player.stateCode == 80) return;
        // The pending command becomes the current state. A pendingCommand of 0 would produce state
        // 0, which no switch in this class handles, so the player would do nothing until another
        // command arrives.
        player.stateCode = player.pendingCommand;
        player.pendingCommand = 0;
        // A lastSeenTime of 0 means no deadline is armed. Clearing it here lets each state's
        // handlers arm a fresh deadline the first time they run.
        player.lastSeenTime = 0L;
        // penalized and waitingForStart are cleared before the entry action, so entry actions that
        // set them, such as handleSubstitution or handleCorner, decide their final values.
        player.penalized = false;
        player.waitingForStart = false;

        // State 50 has no entry action, so entering it only applies the resets above. Most entry
        // actions name the handler that sets up targets and flags for the new state.
        switch (player.stateCode) {
            case 5:                 resetTimer();                     break;
            case 10:                passToNearest();                  break;
            case 15:                startRunDefence();                break;
            case 20:                handleCorner();                   break;
            case 25:                resetForSetPiece();               break;
            case 30:                aimKick();                        break;
            case 35:                selectActivePlayer();             break;
            case 40:                startDelay();                     break;
            case 45:                handleQueued();                   break;
            case 55:                handleSubstitution();             break;
            case 60:                handleKickoffSetup();             break;
            case 65:                switchSide();                     break;
            // The target is set to a fixed point before the slot is released and the boost starts,
            // so the boost moves the player toward that point.
            case 80:                player.target.copyFrom(new Vec2(-20, 7360));
                player.highlighted = false;
                player.releaseSlot();
                player.startBoost();
                break;
        }
    }

    /**
     * Game-logic state update: trigger state transitions and run
     * state-specific game logic.
     */
    final void updateState() {
        // Most of these handlers only write pendingCommand; the change takes effect on the next
        // enterState call. States 65 and 80 have no case here. State 65 leaves through
        // handleOffside in updateAction instead.
        switch (player.stateCode) {
            case 5:                 handleNearby();                 break;
            case 10:                handleShotTiming();             break;
            case 15:                handleBallWait();               break;
            case 20:                handleBallRecovery();           break;
            case 25:                handleFreeKick();               break;
            case 30:                handlePressure();               break;
            case 35:                handleDefenderStand();          break;
            case 40:                handleLostBall();               break;
            case 45:                handleDribbleCheck();           break;
            case 50:                handleCrossOrShot();            break;
            case 55:                handleReturnHome();             break;
            case 60:                handleWait();                   break;
        }
    }

    /**
     * Runs the action update, then the idle update unless the marker is shown.
     */
    final void updateMovement() {
        // The action always runs first. The idle behaviour is skipped for the whole frame while
        // the marker is shown.
        updateAction();
        if (!player.showMarker) {
            updateIdle();
        }
    }

    /**
     * Primary-role action for the current state.
     */
    final void updateAction() {
        // States 10, 15, 45 and 50 have no primary action. Their work happens in the other
        // dispatchers.
        switch (player.stateCode) {
            case 5:                 handleFoulCheck();           break;
            case 20:                handleSupportRun();          break;
            case 25:                handleTakeOn();              break;
            case 30:                handleBallControl();         break;
            case 35:                handleFirstTouch();          break;
            case 40:                handleSprint();              break;
            case 55:                handleKeeperHold();          break;
            case 60:                idleBall();                  break;
            case 65:                handleOffside();             break;
        }
    }

    /**
     * Idle behaviour for the current state.
     */
    final void updateIdle() {
        // Only states 5, 15, 25, 30, 35, 50, 55 and 60 have idle behaviour. updateMovement skips
        // all of them while the marker is shown.
        switch (player.stateCode) {
            case 5:                 delayedActionNearby();       break;
            case 15:                tryTackle();                 break;
            case 25:                chaseOpponentBall();         break;
            case 30:                resetScroll();               break;
            case 35:                chaseLooseBall();            break;
            case 50:                handleDefensiveCover();      break;
            case 55:                delayedActionDribble();      break;
            case 60:                handleMarking();             break;
        }
    }

    /**
     * Sets the movement target for the current state.
     */
    final void updateDefence() {
        // Each case decides player.target for its state. Several of them also set targetDist or
        // finished, which later calls read to tell a fresh target from one already reached.
        switch (player.stateCode) {
            case 5:                 handleGoalkick();               break;
            case 10:                handleDribbleRun();             break;
            case 15:                handleCrossing();               break;
            case 20:                idleSupport();                  break;
            case 25:                handleReceive();                break;
            case 30:                stayIdle();                     break;
            case 35:                handleBallApproach();           break;
            case 50:                handlePassOffer();              break;
            case 55:                handleDirection();              break;
            case 60:                handleLowTempo();               break;
        }
    }

    /**
     * State-recovery action for the current state (re-trigger commands,
     * reset timers, etc.).
     */
    final void updateRecovery() {
        // State 15 re-queues state 10 directly without a handler.
        switch (player.stateCode) {
            case 15:                player.pendingCommand = 10;  break;
            case 20:                handleThrowIn();             break;
            case 30:                handlePass();                break;
            case 40:                handleLostBall();            break;
            // The deadline shortens by twice the skill. For example, skill 30 gives gameTime + 440
            // ms.
            case 50:                player.lastSeenTime = Opponent.gameTime + 500L - (player.skill << 1);
                                    player.startCoasting();
                                    // The player coasts and its target returns to
                                    // previousPosition, so it heads back to its anchor while the
                                    // deadline runs.
                                    player.target.copyFrom(player.previousPosition);
                                    break;
            case 60:                idleLoose();                 break;
        }
    }

    // ==================================================================
    //  State handlers
    // ==================================================================

    final void restartState() {
        // Clearing knockForce makes handleQueued take its non-queued branch on entry.
        player.pendingCommand = 45;
        player.knockForce = 0;
        // enterState switches to state 45 and runs handleQueued within this call. If the player is
        // already in state 80, the call returns early and pendingCommand stays at 45.
        enterState();
    }

    /**
     * Entry action for state 5. It drops the highlight and leaves lastSeenTime at 0, so
     * delayedActionNearby arms its 800 ms deadline from scratch.
     */
    final void resetTimer() {
        player.highlighted = false;
        player.lastSeenTime = 0L;
    }

    final void handleCrossOrShot() {
        // The corner check runs second, so it wins when both flags are set. Neither check depends
        // on whether the ball is in play.
        if (match.goalKick) player.pendingCommand = 55;
        if (match.cornerKick)  player.pendingCommand = 65;
    }

    final void handleReceive() {
        // With no landing point there is nothing to move toward, so the target keeps its previous
        // value for this frame.
        if (match.landing == null) {
            return;
        }
        // Only the chosen thrower (wasActive) follows the ball itself. Every other player is
        // positioned by handleRestart, with overlapping choosing between the fallback target and
        // the previous position.
        if (player.wasActive) {
            if (!player.isActive) {
                // finished is reset while the player is inactive, so the landing-point step below
                // runs again after each return to the active state.
                player.finished = false;
                // The ball is only chased while no deadline is armed. chaseOpponentBall clears
                // lastSeenTime when the player stops being active, and that re-enables this
                // branch.
                if (player.lastSeenTime == 0L) {
                    player.target.copyFrom(match.pos);
                    System.out.println("PlayerState->playerGoesToBall ->: ");
                }
            } else
            if (!player.finished) {
                // While active, the target is set to the landing point once, guarded by finished.
                // targetDist is forced to 1 because handleRestart and handleDirection test for 0
                // before choosing a new target.
                player.target.copyFrom(match.landing);
                player.targetDist = 1;
                player.finished = true;
            }
        } else {
            handleRestart(player.overlapping);
        }
    }

    final void handleWait() {
        // State 60 holds only in game mode 2. In any other mode it requests state 50 on the first
        // update.
        if (CardGameCanvas.gameMode != 2) {
            player.pendingCommand = 50;
            return;
        }
    }

    final void handleSprint() {
        // The player becomes active only while no one owns the ball, it is not already finishing,
        // and distSq is at most 1600. handleLostBall sets finishing, which stops this from firing
        // again.
        if (!player.finishing && match.owner == null
                && player.distSq <= 1600) {
            player.becomeActive();
        }
    }

    final void handleBallApproach() {
        // Outside game mode 2 this mirrors handleReceive, with two differences. There is no
        // finished guard around the landing target, so it is rewritten every frame. Non-throwers
        // pass finished, not overlapping, to handleRestart.
        if (CardGameCanvas.gameMode != 2) {
            if (match.landing == null) {
                return;
            }
            if (player.wasActive) {
                if (!player.isActive) {
                    player.target.copyFrom(match.pos);
                    System.out.println("PlayerState->playerGoesToBall ->: ");
                } else {
                    player.target.copyFrom(match.landing);
                    System.out.println("PlayerState->playerGoes NOT ToBall ->: ");
                }
            } else {
                handleRestart(player.finished);
            }
        }
        // In game mode 2, a player who is not overlapping freezes its target at its current
        // position while a penalty or a pending restart is flagged. The two checks below have the
        // same effect for either flag.
        if (CardGameCanvas.gameMode == 2) {
            if (!player.overlapping && match.penalty) {
                player.target.copyFrom(player.position);
            }
        }
        if (CardGameCanvas.gameMode == 2) {
            if (!player.overlapping && match.pending) {
                player.target.copyFrom(player.position);
            }
        }
    }

    final void handleBallRecovery() {
        // While the ball is in play, the highlight follows onScreen. handleCorner sets onScreen
        // for the players it places near the ball.
        if (match.inPlay) {
            player.highlighted = player.onScreen;
        }
        // Only game mode 0 leaves state 20 for 10 by itself. checkStateChange runs first, and a
        // restart it requests takes priority.
        if (CardGameCanvas.gameMode == 0 && !checkStateChange()) {
            player.pendingCommand = 10;
        }
        if (player.onScreen && player.neighbourCount > 0) {
            player.pushAside();
        }
    }

    final void stayIdle() {
    }

    final void handleSupportRun() {
        // A lift starts when the player is nearby, no lift is running, and either there is no
        // marker or a header jump is flagged. It sets a 400 ms timer and sprite sequence 5.
        if (player.nearby && player.liftTimer <= 0
                && (!player.showMarker || CardGameCanvas.headerJump)) {
            player.liftTimer = 400;
            player.fallbackSprite.setSequence(5);
        }
        if (player.liftTimer <= 0) {
            // While no lift runs, the fallback sprite faces the target. Sequence 0 is used when
            // coasting, 3 when the target is to the right, and 4 when it is to the left. With
            // equal x the current sequence stays, and setSequence is called only when the value
            // changes.
            int dir = player.fallbackSprite.getSequence();
            if (player.coasting) {
                dir = 0;
            } else
            // player is left of target (seq 3)
            if (player.position.x < player.target.x && dir != 3) {
                dir = 3;
            } else
            // player is right of target (seq 4)
            if (player.position.x > player.target.x && dir != 4) {
                dir = 4;
            }
            if (dir != player.fallbackSprite.getSequence()) {
                player.fallbackSprite.setSequence(dir);
            }
        }

        if (player.showMarker) {
            player.steerTowardTarget();
        } else if (player.isActive) {

            // The kick deadline is armed once, 1000 ms ahead. A computer-controlled side also
            // picks its receiver at this point: it cycles the selection, gives control to the
            // opponent's player nearest the new target, and copies that target's position into
            // aimPoint.
            if (player.lastSeenTime == 0L) {
                if (!player.level.human) {
                    player.lastSeenTime = Opponent.gameTime + 1000L;
                    player.level.cycleSelection(1);
                    if (player.level.target != null) {
                        player.level.opponent.setControlled(player.level.opponent.nearestPlayer(player.level.target.position));
                        player.level.aimPoint = player.level.target.position.copy();
                    }
                } else if ((CardGameCanvas.subMode == 2) || (CardGameCanvas.subMode == 3)) {
                    player.lastSeenTime = Opponent.gameTime + 1000L;
                }
            }

            // lastSeenTime is not cleared after the kick, so the kick repeats on each later call
            // while the player stays active and unmarked.
            if (player.lastSeenTime != 0L && player.lastSeenTime <= Opponent.gameTime) {
                // Kick toward the precomputed aim point
                CardGameCanvas.scrollY = 3;
                player.kickTo(player.level.aimPoint, 10);
            }
        }
    }

    final void handleGoalkick() {
        // When the level is inactive every player goes back to its previous position.
        // waitingForStart is still set so handleFoulCheck can mark the arrival.
        if (!player.level.active) {
            player.setTarget(player.previousPosition);
            player.waitingForStart = true;
            return;
        }
        // The last active slot is highlighted and sent to midPoint. The previous active slot
        // stands 640 to its right in x. Everyone else returns home.
        if (player.slot == player.level.lastActive) {
            player.highlighted = true;
            player.target.copyFrom(MatchConstants.midPoint);
        } else if (player.slot == player.level.prevActive) {
            player.target.copyFrom(MatchConstants.midPoint);
            player.target.addX(640);
        } else {
            player.setTarget(player.previousPosition);
        }
        player.waitingForStart = true;
        // targetDist 1 makes handleFoulCheck treat the player as still moving on its next call, so
        // it marks the game active and sets the speed multiplier to 3.
        player.targetDist = 1;
    }

    final void idleSupport() {
    }

    final void handleCrossing() {
        if (player.showMarker) return;

        // The side at currentIndex chases the ball. If it is beyond distSq 6400 and someone owns
        // the ball, it heads for the owner's searchCentre instead of the ball itself.
        if (player.side == player.level.currentIndex) {
            if (player.distSq > 160 * 40 && match.owner != null) {
                player.target.copyFrom(match.owner.searchCentre);
            } else {
                player.target.copyFrom(match.pos);
            }
        } else if (player.side == player.level.focusIndex) {
            // The side at focusIndex moves to the midpoint of its previous position and the
            // opponent's target player, by adding the two and shifting by 1.
            player.setTarget(player.previousPosition);
            if (player.level.opponent.target != null) {
                player.target.add(player.level.opponent.target.position);
                player.target.shift(1);
            }
        } else if (player.neighbourCount <= 0) {
            player.setTarget(player.previousPosition);
        } else {
            // The mean neighbour position is taken in 64ths: scale(64 / n) then shift(6). With
            // three neighbours the integer factor is 21, so the mean is 21/64 of the sum. A single
            // neighbour skips the scaling and is used as is.
            Vec2 avg = new Vec2(0, 0);
            for (int i = player.neighbourCount - 1; i >= 0; i--) {
                avg.add(player.neighbours[i].position);
            }
            if (player.neighbourCount > 1) {
                avg.scale(64 / player.neighbourCount);
                avg.shift(6);
            }
            // Kind 4 blends toward level.targetPos and every other kind blends toward its previous
            // position. scale(32) followed by shift(6) halves the sum, giving the midpoint.
            if (player.kind == 4) {
                avg.add(player.level.targetPos);
            } else {
                avg.add(player.previousPosition);
            }
            avg.scale(32);
            avg.shift(6);
            player.target.copyFrom(avg);
        }

        // This applies to every branch above. A kind 4 player whose pass is blocked shifts 1280 in
        // y, with the direction depending on whether the level is flipped.
        if (player.kind == 4 && player.level.passBlocked) {
            if (player.level.flipped) {
                player.target.addY(1280);
            } else {
                player.target.addY(-1280);
            }
        }
    }

    /**
     * Entry action for state 25. match.lastOwner is dereferenced below, so a restart must not
     * reach here before any player has touched the ball.
     */
    final void resetForSetPiece() {
        player.finished = false;
        player.waitingForStart = false;
        player.highlighted = false;
        player.lastSeenTime = 0L;
        // If the ball has no owner, it goes back to the last owner, so handlers that read
        // match.owner during the throw see the thrower.
        if (match.owner == null && match.lastOwner != null) {
            match.owner = match.lastOwner;
        }
        // A thrower who comes back here after a knock-down keeps the throw.
        player.wasActive = player.wasActive && match.lastOwner.level != player.level;
        player.overlapping = match.lastOwner.level != player.level;
        // overlapping is true for the team that did not touch the ball last. That team takes the
        // throw, and its player at currentIndex is chosen, or at focusIndex when currentIndex is
        // 0.
        if (player.overlapping) {
            // setAllStates then puts the keeper in his own state, so a keeper nearest the ball
            // leaves the throw to the runner-up
            player.wasActive |= player.side == (player.level.currentIndex != 0 ? player.level.currentIndex : player.level.focusIndex);
            if (player.wasActive) {
                // A chosen thrower sets the global speed multiplier to 3. handleTakeOn puts it
                // back to 1 on a human home side once the player reaches the landing point.
                CardGameCanvas.speedMultiplier = 3;
                player.highlighted = player.wasActive;
            }
        }
    }

    final void handleTakeOn() {
        if (player.isActive) {
            // Everything here waits until the active player is near the landing point. The sound
            // plays only while match.resetFlag is set.
            if (player.isNear(match.landing)) {

                if (match.resetFlag) {
                    match.playSound();
                }
                if (CardGameCanvas.homeHuman) {
                    CardGameCanvas.speedMultiplier = 1;
                }
                player.steerTowardNearest();
                // Headings 2 and 6 are replaced by a diagonal whose side depends on whether x is
                // past 5120, the same x used for kickoff in handleKickoffSetup. For example,
                // heading 2 at x 6000 becomes 3, and the sprite sequence becomes 19.
                if (player.heading == 2) {
                    if (player.position.x > 5120) {
                        player.heading = 3;
                    } else {
                        player.heading = 1;
                    }
                } else
                if (player.heading == 6) {
                    if (player.position.x > 5120) {
                        player.heading = 5;
                    } else {
                        player.heading = 7;
                    }
                }
                if (player.heading + 16 != player.sprite.getSequence()) {
                    player.sprite.setSequence(player.heading + 16);
                }
            }
        }
    }

    /**
     * Entry action for state 15: highlight the player and send it back to its previous position.
     */
    public final void startRunDefence() {
        player.highlighted = true;
        player.setTarget(player.previousPosition);
    }

    final void handleDefenderStand() {
        // Any active player who is not the chosen one gives up its slot, so control moves to the
        // chosen player.
        if (player.isActive && !player.wasActive) {
            player.releaseSlot();
        }
        // This state waits out the pending restart and does not call checkStateChange. It then
        // goes to 10 when its team has the ball and to 15 otherwise.
        if (!match.pending) {
            if (player.level.hasBall) {
                player.pendingCommand = 10;
            } else {
                player.pendingCommand = 15;
            }
        }
    }

    /**
     * Entry action for state 10: drop the highlight and head for the fallback target.
     */
    public final void passToNearest() {
        player.highlighted = false;
        player.setTarget(player.fallbackTarget);
    }

    final void handleNearby() {
        // When the ball is in play, checkStateChange returns without writing, and when it is not,
        // the method returns at the next check. So the two writes to pendingCommand never both
        // happen in one call.
        checkStateChange();
        // An active player who is not highlighted releases its slot and resets the match.
        if (player.isActive && !player.highlighted) {
            player.releaseSlot();
            match.reset();
        }
        if (!match.inPlay) {
            return;
        }
        if (player.level.active) {
            player.pendingCommand = 10;
        } else {
            player.pendingCommand = 10;
        }
    }

    /**
     * State 10 update. A restart request ends the frame's logic.
     */
    final void handleShotTiming() {
        if (checkStateChange()) {
            return;
        }
        if (!player.level.hasBall) {
            // The wait before dropping back is skill * 25 - kind * 250 ms, halved while the level
            // is waiting. For example, skill 40 and kind 2 give 500, or 250 while waiting.
            if (player.lastSeenTime == 0L) {
                player.lastSeenTime = player.skill * 25 - player.kind * 250;
                if (player.level.waiting) {
                    player.lastSeenTime >>= 1;
                }
                player.lastSeenTime += Opponent.gameTime;
            }
            // Once the deadline passes without the team getting the ball, the player drops back to
            // state 15. Regaining the ball clears the deadline, so it re-arms from scratch after
            // the next loss.
            if (player.lastSeenTime != 0L && player.lastSeenTime < Opponent.gameTime) {
                player.pendingCommand = 15;
            }
        } else {
            player.lastSeenTime = 0L;
        }
        // An active, unmarked player first rolls for a shot when in range, then rolls for an
        // action, both in the same frame.
        if (!player.showMarker && player.isActive) {
            if (player.inRange) {
                rollShot();
            }
            rollAction();
        }
    }

    final void handleThrowIn() {
        // The recovery for state 20 acts only while the ball is in play. A penalized player shoots
        // at goal; any other player kicks with power 4 toward basePos and sets the ball's
        // liftTarget to 128.
        if (match.inPlay) {
            if (player.penalized) {
                // inRange is set before shootAtGoal.
                player.inRange = true;
                player.highlighted = false;
                player.shootAtGoal();
            } else {
                player.highlighted = false;
                player.kickTo(player.level.basePos, 4);
                match.liftTarget = 128;
            }
            // subMode 5 is set after either kick.
            CardGameCanvas.subMode = 5;
        }
    }

    final void handleQueued() {
        // A positive knockForce leaves the player knocked down. It holds its position, shows
        // sequence 24, and gets a deadline for getting up. selected tells handleDribbleCheck to
        // wait for that deadline.
        if (player.knockForce > 0) {
            player.startCoasting();
            player.target.copyFrom(player.position);
            player.highlighted = false;
            player.sprite.setSequence(24);
            // The multiply binds tighter than the shift, so this is (400*knockForce)>>6. For
            // example, force 4, skill 30 and stamina 20 give 800 + 25 - 30 - 20 = 775 ms before the
            // deadline, which is then offset by gameTime.
            player.lastSeenTime = 800 + (400 * player.knockForce >> 6) - player.skill - player.stamina;
            player.lastSeenTime += Opponent.gameTime;
            player.selected = true;
        } else {
            // With no knock, the player is highlighted and unselected. handleDribbleCheck then
            // waits for hitTimer to run out.
            player.finishing = false;
            player.highlighted = true;
            player.selected = false;
        }
    }

    final void aimKick() {
        // Entry action for state 30. selectActivePlayer runs first, so wasActive names the penalty
        // taker before anyone is placed.
        selectActivePlayer();
        if (player.wasActive) {
            // The taker stands 1152 from the landing point in y. The sign comes from targetX, so
            // the taker stands on the far side of the spot.
            player.position.copyFrom(match.landing);
            if (CardGameCanvas.targetX == 0) {
                player.position.addY(1152);
            } else {
                player.position.addY(-1152);
            }
            player.fallbackSprite.setSequence(0);
        } else if (player.kind != 0) {
            // Other players, apart from kind 0, are pushed out to at least 7680 from targetX in y.
            // For example, with targetX 0 a player at y 5000 moves to 7680. Kind 0 players are not
            // moved.
            if (CardGameCanvas.targetX == 0) {
                player.position.y = Math.max(CardGameCanvas.targetX + 7680, player.position.y);
            } else {
                player.position.y = Math.min(CardGameCanvas.targetX - 7680, player.position.y);
            }
        }
        // The target equals the new position and the player coasts, so nobody walks off until
        // handlePass or handleBallControl moves them.
        player.target.copyFrom(player.position);
        player.startCoasting();
        player.waitingForStart = false;
    }

    final void selectActivePlayer() {
        player.highlighted = false;
        player.wasActive = false;
        // Only the team that touched the ball last picks a player. On the other team wasActive and
        // highlighted stay false.
        player.overlapping = player.level == match.lastOwner.level;
        if (player.overlapping) {
            // If the last owner is at side 0 or in state 80, the role goes to the first player
            // from index 1 up who is not in state 80. The scan has no upper bound, so such a
            // player must exist. This rewrites match.lastOwner, which every later caller then
            // sees.
            if (match.lastOwner.side == 0 || match.lastOwner.stateCode == 80) {
                int i = 1;
                while (match.lastOwner.level.players[i].stateCode == 80) {
                    i++;
                }
                match.lastOwner = match.lastOwner.level.players[i];
            }
            player.wasActive = player == match.lastOwner;
            if (player.wasActive) {
                player.highlighted = true;
            }
        }
    }

    final void handlePressure() {
        // Outside game mode 2, and when no restart is requested, the player returns to open play
        // in state 15, or in 10 when its team has the ball.
        if (CardGameCanvas.gameMode != 2 && !checkStateChange()) {
            player.pendingCommand = 15;
            if (player.level.hasBall) {
                player.pendingCommand = 10;
            }
        }
        // A non-taker who became active releases its slot, kicks the match ball, and puts the ball
        // back on the landing point.
        if (player.isActive && !player.wasActive) {
            player.releaseSlot();
            match.kick(true);
            match.pos.copyFrom(match.landing);
        }
    }

    final void resetScroll() {
        // In subMode 25 both scroll offsets are zeroed every frame.
        if (CardGameCanvas.subMode == 25) {
            CardGameCanvas.scrollX = 0;
            CardGameCanvas.scrollY = 0;
            return;
        }
    }

    final void handleBallControl() {
        // Only the taker acts here, so the subMode reactions below apply to that one player.
        if (!player.wasActive) {
            return;
        }
        // The kick fires once the taker is active, handlePass has set waitingForStart, and the
        // fallback sprite has reached step 2. With the marker shown, the kick power is 10 plus the
        // penalty charge.
        if (player.isActive && player.waitingForStart && player.fallbackSprite.getStep() >= 2) {
            player.inRange = true;
            if (player.showMarker) {
                player.kickTo(null, 10 + CardGameCanvas.penaltyCharge);
            } else {
                player.shootAtGoal();
            }
            player.highlighted = false;
            // inRange is cleared after the kick, so rollShot does not fire again from the
            // leftover flag.
            player.inRange = false;
            // Setting subMode 40 here makes the same call fall into the subMode 40 branch below,
            // so the taker starts coasting at once.
            CardGameCanvas.subMode = 40;
            player.fallbackSprite.setSequence(0);
        }
        if (CardGameCanvas.subMode == 20) {
            player.startCoasting();
            player.target.copyFrom(player.position);
        } else if (CardGameCanvas.subMode == 30) {
            player.startCoasting();
        } else if (CardGameCanvas.subMode == 35 || CardGameCanvas.subMode == 50) {
            // In subModes 35 and 50 an inactive taker that is not already boosting runs back to
            // basePos with sequence 1. The boosting check keeps this from restarting every frame.
            if (!player.isActive && !player.boosting) {
                player.target.copyFrom(player.level.basePos);
                player.fallbackSprite.setSequence(1);
                player.startBoost();
            }
        } else if (CardGameCanvas.subMode == 40) {
            player.startCoasting();
        } else if (CardGameCanvas.subMode == 55) {
            player.startCoasting();
        }
    }

    final void handlePass() {
        // Recovery for state 30: the taker holds position with sequence 2. waitingForStart arms
        // the kick in handleBallControl.
        if (!player.wasActive) {
            return;
        }
        player.fallbackSprite.setSequence(2);
        player.target.copyFrom(player.position);
        player.startCoasting();
        player.waitingForStart = true;
    }

    final void handleLostBall() {
        if (checkStateChange()) {
            return;
        }
        // The first branch handles an active player that is not yet finishing. If the level has
        // not stopped, it resets the level and leaves at once, going to 50 for kind 0 or to 10
        // otherwise.
        if (player.isActive && !player.finishing) {
            if (!player.level.stopped) {
                player.level.reset();
                if (player.kind == 0) {
                    player.pendingCommand = 50;
                } else {
                    player.pendingCommand = 10;
                }
                return;
            }
            // On a stopped level the player finishes. That blocks handleSprint and this branch
            // from firing again. It then gets 500 ms, acts, and clears pendingDecision.
            player.finishing = true;
            player.lastSeenTime = Opponent.gameTime + 500L;
            player.level.reset();
            player.performAction();
            player.pendingDecision = false;
        }
        // When the deadline passes, the level is reset and the player leaves, going to 50 for kind
        // 0 or to 15 otherwise. startDelay armed the first deadline on entry, so an idle player
        // also leaves after 500 ms.
        if (player.lastSeenTime < Opponent.gameTime) {
            player.level.reset();
            if (player.kind == 0) {
                player.pendingCommand = 50;
            } else {
                player.pendingCommand = 15;
            }
        }
    }

    final void handleDribbleCheck() {
        boolean expired = false;
        // An unselected player waits for hitTimer to run out. A selected player is held in place
        // until the getting-up deadline from handleQueued passes. If that deadline is 0, the
        // selected player never expires here.
        if (!player.selected) {
            if (player.hitTimer <= 0) {
                expired = true;
            }
        } else {
            player.startCoasting();
            player.target.copyFrom(player.position);
            if (player.lastSeenTime != 0L) {
                if (player.lastSeenTime <= Opponent.gameTime) {
                    expired = true;
                }
            }
        }
        if (expired) {
            player.selected = false;
            // On expiry the heading comes from level.state and is used directly as the sprite
            // sequence.
            player.setHeading(player.level.state);
            player.sprite.setSequence(player.heading);
            if (player.kind == 0) {
                player.pendingCommand = 50;
            } else {
                player.pendingCommand = 15;
            }
            // The switch happens in this call, not on the next enterState. Dispatchers run later
            // in the same frame see the new state.
            enterState();
        }
    }

    final void handleFirstTouch() {
        // Only the chosen player of state 35 acts here, and only while active.
        if (!player.wasActive) {
            return;
        }
        if (player.isActive) {
            // The sound plays on arrival at the landing point while match.resetFlag is set.
            // Steering toward the nearest point happens on every frame the player is near.
            if (player.isNear(match.landing) && match.resetFlag) {
                match.playSound();
            }
            if (player.isNear(match.landing)) {
                player.steerTowardNearest();
            }
        }
    }

    final void handleSubstitution() {
        // Entry action for state 55. The four clears are overwritten at once for the team that did
        // not touch the ball last, the penalized team.
        player.lastSeenTime = 0L;
        player.highlighted = false;
        player.wasPlayer = false;
        player.wasActive = false;
        player.finished = false;
        player.penalized = match.lastOwner.level != player.level;
        // On that team the player at currentIndex becomes the chosen player, and kind 0 becomes
        // wasPlayer and goes active at once.
        player.wasActive = player.penalized && player.side == player.level.currentIndex;
        player.wasPlayer = player.penalized && player.kind == 0;
        if (player.wasPlayer) {
            player.becomeActive();
        }
    }

    final void handleReturnHome() {
        // The player stays in state 55 until the ball is no longer out of bounds. It then goes to
        // 50 for kind 0 or to 15 otherwise.
        if (match.outOfBounds) return;
        if (player.kind == 0) {
            player.pendingCommand = 50;
        } else {
            player.pendingCommand = 15;
        }
    }

    final void delayedActionDribble() {
        // The 800 ms deadline is armed once and is not cleared after the action. performAction
        // therefore repeats on later calls while the player stays active and resetFlag stays
        // clear.
        if (player.isActive && !match.resetFlag) {
            if (player.lastSeenTime == 0L) {
                player.lastSeenTime = Opponent.gameTime + 800L;
            }
            if (player.lastSeenTime < Opponent.gameTime) {
                player.performAction();
            }
        }
    }

    final void handleDirection() {
        // The wasPlayer set by handleSubstitution goes for the ball until it becomes active, then
        // returns to its previous position.
        if (player.wasPlayer) {
            if (!player.isActive) {
                player.target.copyFrom(match.pos);
                System.out.println("PlayerState->playerGoesToBall ->: ");
            } else {
                player.target.copyFrom(player.previousPosition);
                System.out.println("PlayerState->playerGoes NOT ToBall ->: ");
            }
        } else if (player.penalized) {
            if (player.finished && player.targetDist == 0) {
                player.randomizeTarget();
            } else {
                if (player.kind == 1) {
                    player.setTarget(player.fallbackTarget);
                } else {
                    player.setTarget(player.previousPosition);
                }
                player.finished = true;
            }
        } else if (player.finished && player.targetDist == 0) {
            player.randomizeTarget();
        } else {
            if (player.kind == 4) {
                player.setTarget(player.previousPosition);
            } else {
                player.setTarget(player.fallbackTarget);
            }
            player.finished = true;
        }
    }

    final void handleDribbleRun() {
        if (player.showMarker) return;

        // The boost roll runs before any targeting and for every unmarked player, active or not.
        handleTackleAttempt();

        if (player.isActive) {
            // A true result from updateNeighbours counts as being pressed. timesPressed raises the
            // chances in rollAction and handleTackleAttempt.
            if (player.updateNeighbours()) {
                player.timesPressed++;
            } else {
                // The current target is saved in scratch because setTarget replaces it. The new
                // target is then the midpoint of the old target and the fallback target.
                Opponent.scratch.copyFrom(player.target);
                player.setTarget(player.fallbackTarget);
                player.target.add(Opponent.scratch);
                player.target.shift(1);
            }
            // Each of these two checks halves the remaining distance to basePos. For example, with
            // both true, a target x of 4000 and a basePos x of 8000 become 6000, then 7000.
            if (player.inRange) {
                player.target.add(player.level.basePos);
                player.target.shift(1);
            }
            if (player.level.nextA == player.side) {
                player.target.add(player.level.basePos);
                player.target.shift(1);
            }
            // When targetDist is below 1024, the target moves 1024 further in y, with the
            // direction set by flipped.
            if (player.targetDist < 1024) {
                if (player.level.flipped) {
                    player.target.addY(-1024);
                } else {
                    player.target.addY(1024);
                }
            }
            return;
        }

        // Inactive players only retarget after reaching their target. With neighbours they move
        // halfway toward the fallback target. Otherwise, if they are ahead of the player, they
        // line up on the ball's predicted y.
        if (player.targetDist == 0) {
            if (player.neighbourCount != 0) {
                player.updateNeighbours();
                player.target.add(player.fallbackTarget);
                player.target.shift(1);
            } else if (player.isAheadOfPlayer()) {
                player.target.y = match.predicted.y;
                player.target.clampToField();
            }
        }
    }

    final void idleBall() {
    }

    final void idleLoose() {
    }

    final void handleLowTempo() {
        if (CardGameCanvas.gameMode == 2 && CardGameCanvas.subMode >= 20 && CardGameCanvas.subMode < 55) {
            return;
        }
    }

    final void delayedActionNearby() {
        if (player.isActive && !match.resetFlag) {
            if (player.lastSeenTime == 0L) {
                player.lastSeenTime = Opponent.gameTime + 800L;
            }
            if (player.lastSeenTime < Opponent.gameTime) {
                player.performAction();
            }
        }
    }

    final void rollShot() {
        // This repeats the caller's inRange check, so the method is safe to call without it.
        if (!player.inRange) {
            return;
        }
        int chance;
        // The base chance is 50 below skill 25. Otherwise it is 10 when beyond distSq 74666 of
        // basePos, and 70 when closer.
        if (player.skill < 25) {
            chance = 50;
        } else if (player.position.distanceSq(player.level.basePos) > 74666) {
            chance = 10;
        } else {
            chance = 70;
        }
        // Each neighbour adds 15 to the roll bound, and the roll must beat 50. For example, skill
        // 40, close in, with two neighbours gives randomInt(100) > 50.
        if (GameMidlet.randomInt(chance + player.neighbourCount * 15) > 50) {
            player.shootAtGoal();
        }
    }

    final void rollAction() {
        if (!player.isActive) {
            return;
        }
        if (player.level.target == null) {
            return;
        }
        // The difference is reduced to a fixed adjustment. It becomes 20 when the target has fewer
        // neighbours than this player, -30 when it has more, and 0 when they are equal.
        int countDiff = player.level.target.neighbourCount - player.neighbourCount;
        if (countDiff != 0) {
            if (countDiff < 0) {
                countDiff = 20;
            } else {
                countDiff = -30;
            }
        }
        // For example, a target with fewer neighbours gives countDiff 20. Two neighbours add 40
        // and one press adds 8, for 68. Being the nextA side then subtracts 75, making chance -7.
        int chance = countDiff + player.neighbourCount * 20 + player.timesPressed * 8;
        if (player.side == player.level.nextA) {
            chance -= 75;
        }
        // A marked target costs 20 more plus skill / 8. For example, skill 40 subtracts 25.
        if (player.level.target.hasNeighbour) {
            chance -= 20 + (player.skill >> 3);
        }
        if (GameMidlet.randomInt(chance) > 40) {
            player.performAction();
        }
    }

    final void handleTackleAttempt() {
        // A running boost stops once stamina drops below 20 - skill / 10. For example, skill 50
        // gives a threshold of 15.
        if (player.boosting) {
            if (player.stamina < 20 - player.skill / 10) {
                player.stopBoost();
                return;
            }
        } else {
            // For example, kind 2 gives 15. Being ahead of the player adds 30 for 45, owning the
            // ball adds 15 for 60, and each press adds 5. The boost starts when the roll
            // exceeds 50.
            int chance = (5 - player.kind) * 5;
            if (player.isAheadOfPlayer()) {
                chance += 30;
            } else {
                chance -= 10;
            }
            if (player == match.owner) {
                chance += 15;
            }
            if (GameMidlet.randomInt(chance + player.timesPressed * 5) > 50) {
                player.startBoost();
            }
        }
    }

    final void handleShotDecision() {
        // Used by tryTackle. The stamina gate matches handleTackleAttempt, so a player too tired
        // to keep boosting also never starts one here.
        if (player.stamina < 20 - player.skill / 10) {
            return;
        }
        // Four conditions add to the dice: targetDist over 160000, any neighbour, being ahead of
        // the player, and being the currentIndex side. All four give 90, a 90-in-150 chance
        // against randomInt(150).
        int dice = 0;
        if (player.targetDist > 160000) {
            dice += 25;
        }
        if (player.neighbourCount > 0) {
            dice += 15;
        }
        if (player.isAheadOfPlayer()) {
            dice += 25;
        }
        if (player.level.currentIndex == player.side) {
            dice += 25;
        }
        if (GameMidlet.randomInt(150) < dice) {
            player.startBoost();
        }
    }

    final void handleRestart(boolean towardFallback) {
        // If the landing point is not valid for this player, it takes its anchor once, the
        // fallback target or the previous position, and does not face the landing point.
        if (!player.isValidTarget(match.landing)) {
            if (!player.finished) {
                if (towardFallback) {
                    player.setTarget(player.fallbackTarget);
                } else {
                    player.setTarget(player.previousPosition);
                }
                player.finished = true;
            }
        } else if (!player.finished) {
            if (towardFallback) {
                player.setTarget(player.fallbackTarget);
            } else {
                player.setTarget(player.previousPosition);
            }
            player.faceTowards(match.landing);
            player.finished = true;
        } else if (player.targetDist == 0) {
            if (towardFallback) {
                player.randomizeTarget();
            } else {
                player.holdTarget();
            }
        }
        // A player within distSq 20736 stops and faces the ball, overriding any target chosen
        // above. The clamp afterwards keeps every result on the field.
        if (player.distSq < 20736) {
            player.target.copyFrom(player.position);
            player.faceTowards(match.pos);
        }
        player.target.clampToField();
    }

    final void switchSide() {
        // Entry action for state 65. After the kickoff setup, overlapping becomes true for the
        // team other than the last owner's. Only the last owner's team then gets past the
        // overlapping checks in handleOffside.
        handleKickoffSetup();
        player.overlapping = !player.overlapping;
        player.diveLane = -1;
    }

    final void handleOffside() {
        // Outside game mode 2, state 65 lasts only while a corner is flagged. After that it moves
        // to 50.
        if (!match.cornerKick && CardGameCanvas.gameMode != 2) {
            player.pendingCommand = 50;
            return;
        }
        if (player.overlapping) {
            return;
        }
        // diveLane below 0 means no lane has been chosen yet, so a lane is picked only once per
        // setup. shotX picks the lane: below 5056 gives lane 0 (left), above 5184 gives lane 2
        // (right), and anything between gives lane 1.
        if (!match.airborne && player.distSq < 1280 && player.diveLane < 0) {
            if (match.shotX < 5056) {
                player.diveLane = 0;
            } else if (match.shotX > 5184) {
                player.diveLane = 2;
            } else {
                player.diveLane = 1;
            }
            switch (player.diveLane) {
                case 0:
                    player.target.addX(-640);
                    break;
                case 2:
                    player.target.addX(640);
                    break;
            }
            // Adding 3 selects the lifted variant, so keeperSequences is indexed 3 to 5 here. The
            // array needs at least 6 entries.
            player.diveLane += 3;
            // The lift timer and the boost start together, so the dive begins in the same frame
            // the lane is picked.
            player.liftTimer = 400;
            player.level.keeperSprite.setSequence(MatchConstants.keeperSequences[player.diveLane]);
            player.startBoost();
        }
    }

    final void handleKeeperHold() {
        // Everything here waits on the match reset flag. The active player clears it on reaching
        // its previous position. Any player near that position steers toward the nearest point.
        if (match.resetFlag) {
            if (player.isActive && player.isNear(player.previousPosition)) {
                match.resetFlag = false;
            }
            if (player.isNear(player.previousPosition)) {
                player.steerTowardNearest();
            }
        }
    }

    /**
     * Requests a transition only while the ball is out of play. Later checks override earlier
     * ones, so ready wins over throwIn, throwIn over the out-of-bounds cases, a corner over a
     * goal kick, and all of these over pending. It only sets pendingCommand and returns true
     * when that differs from the current state. The switch itself happens in enterState.
     */
    final boolean checkStateChange() {
        // While the ball is in play no transition is requested, so callers can call this every
        // frame.
        if (match.inPlay) {
            return false;
        }
        int next = player.stateCode;
        if (match.pending) {
            // A pending restart maps to state 30 for a penalty and 35 otherwise. The entry actions
            // are aimKick and selectActivePlayer.
            next = (match.penalty) ? 30
                    : 35;
        }
        if (match.outOfBounds) {
            // Goal kick and corner only count when the ball is out of bounds. For example, with
            // out of bounds, both flags set, and no throw-in or ready, next is 20, which runs
            // handleCorner on entry. A goal kick alone gives 55.
            if (match.goalKick) {
                next = 55;
            }
            if (match.cornerKick) {
                next = 20;
            }
        }
        if (match.throwIn) {
            next = 25;
        }
        if (match.ready) {
            next = 5;
        }
        // Requesting the current state again would run its entry action again, so equal states are
        // not written.
        if (player.stateCode != next) {
            player.pendingCommand = next;
            return true;
        }
        return false;
    }

    final void chaseLooseBall() {
        // Only the chosen player of state 35 acts. After an 800 ms delay it shoots if in range and
        // otherwise performs its action.
        if (!player.wasActive) {
            return;
        }
        if (player.isActive && !match.resetFlag) {
            if (player.lastSeenTime == 0L) {
                player.lastSeenTime = Opponent.gameTime + 800L;
            }
            // The deadline is not cleared here, so the shot or action repeats on later calls until
            // the player is no longer active or resetFlag is set.
            if (player.lastSeenTime < Opponent.gameTime) {
                if (player.inRange) {
                    player.shootAtGoal();
                } else {
                    player.performAction();
                }
            }
        }
    }

    final void handleKickoffSetup() {
        // Entry action for state 60, also used by state 65. overlapping marks the last owner's
        // team, whose players handleMarking skips.
        player.overlapping = player.level == match.lastOwner.level;
        player.highlighted = true;
        // A diveLane of -1 lets handleMarking and handleOffside choose a lane once for this setup.
        // The lift values are cleared, so no earlier dive carries over.
        player.diveLane = -1;
        player.liftTimer = 0;
        player.liftOffset = 0;
        // keeperSequences[1] is the middle lane, matching the lane indices used by handleMarking
        // and handleOffside.
        player.level.keeperSprite.setSequence(MatchConstants.keeperSequences[1]);
        // The keeper is placed at x 5120. Its y is 13696 on a flipped level and 1024 otherwise.
        // The target matches the position, so the player stays put while coasting.
        if (player.level.flipped) {
            player.position.set(5120, 13696);
        } else {
            player.position.set(5120, 1024);
        }
        player.target.copyFrom(player.position);
        player.startCoasting();
    }

    /**
     * Entry action for state 40. The 500 ms deadline lets handleLostBall move an idle player on.
     */
    public final void startDelay() {
        player.highlighted = true;
        player.lastSeenTime = Opponent.gameTime + 500L;
    }

    final void handleDefensiveCover() {
        // When a shot is flagged and the player is within distSq 640, a 500 ms lift starts, but
        // only if no lift is already running.
        if (match.shotX != 0) {
            if (player.distSq < 640 && player.liftTimer <= 0) {
                player.liftTimer = 500;
            }
        }
        // An active player at its target acts every 500 ms. The deadline is cleared after each
        // action and re-armed on the next call.
        if (player.targetDist == 0) {
            if (player.isActive) {
                if (player.lastSeenTime == 0L) {
                    player.lastSeenTime = Opponent.gameTime + 500L;
                } else if (player.lastSeenTime < Opponent.gameTime) {
                    player.lastSeenTime = 0L;
                    player.performAction();
                }
            }
        } else if (match.ready) {
            player.position.copyFrom(player.target);
        }
    }

    final void handlePassOffer() {
        // The default target is the previous position. An active player instead holds its current
        // position, and the position itself is clamped to the field.
        player.target.copyFrom(player.previousPosition);
        if (player.isActive) {
            player.target.copyFrom(player.position);
            player.position.clampToField();
        }
        // Adjustments only apply while the other team has the ball, it is in play, and it is
        // within distSq 224000 of level.targetPos.
        if (player.level.hasBall || !match.inPlay) {
            return;
        }
        if (match.pos.distanceSq(player.level.targetPos) > 224000) {
            return;
        }
        if (match.owner != null) {
            // While someone owns the ball, the target moves a quarter of the way toward it. For
            // example, a target x of 4000 and a ball x of 6000 give (12000 + 6000) >> 2 = 4500.
            // With more than one neighbour the y returns to the previous position's y.
            player.target.scale(3);
            player.target.add(match.pos);
            player.target.shift(2);
            if (player.neighbourCount > 1) {
                player.target.y = player.previousPosition.y;
            }
        } else if (match.shotX != 0) {
            // After a shot, only the x follows shotX. The player boosts if that point is not
            // already near.
            player.target.x = match.shotX;
            if (!player.isNear(player.target)) {
                player.startBoost();
            }
        } else if (player.side == player.level.currentIndex && player.distSq < player.level.opponent.nearestDistSq) {
            player.target.copyFrom(match.pos);
            System.out.println("PlayerState->keeperGoesToBall ->: ");
            player.startBoost();
        }
    }

    final void handleMarking() {
        // The last owner's team, marked by handleKickoffSetup, skips this entirely.
        if (player.overlapping) {
            return;
        }
        // subModes 20 and 25 clear the lane so a new one can be chosen. The dive itself happens
        // only in subMode 40.
        if (CardGameCanvas.subMode == 20 || CardGameCanvas.subMode == 25) {
            player.diveLane = -1;
        }
        if (CardGameCanvas.subMode != 40) {
            return;
        }
        // Lane choice happens once, while diveLane is negative. A human picks by scrollX beyond
        // ±149, which gives lane 0 or 2, otherwise lane 1. The AI picks at random from 0 to 2.
        if (player.diveLane < 0) {
            player.target.copyFrom(player.position);
            if (player.level.human) {
                player.diveLane = 1;
                if (CardGameCanvas.scrollX > 149) {
                    player.diveLane = 2;
                } else if (CardGameCanvas.scrollX < -149) {
                    player.diveLane = 0;
                }
            } else {
                player.diveLane = GameMidlet.randomInt(3);
            }
            // The lane moves the target 640 either way in x. Lane 1 stays in place.
            switch (player.diveLane) {
                case 0:
                    // left lane
                    player.target.addX(-640);
                    break;
                case 2:
                    // right lane
                    player.target.addX(640);
                    break;
            }
            // A scrollY above 42, or for the AI a random coin flip, adds 3 to select the lifted
            // keeper sequence. The index then ranges from 0 to 5.
            if (player.level.human) {
                if (CardGameCanvas.scrollY > 42) {
                    player.diveLane += 3;
                    player.liftTimer = 400;
                }
            } else if (GameMidlet.randomInt(2) < 1) {
                player.liftTimer = 400;
                player.diveLane += 3;
            }
            player.level.keeperSprite.setSequence(MatchConstants.keeperSequences[player.diveLane]);
            player.startBoost();
        }
        // Thrust is doubled on every subMode 40 call, including calls after the lane is chosen.
        player.thrust = player.maxThrust * 2;
    }

    final void handleBallWait() {
        // State 15 update. A restart request ends the frame's logic.
        if (checkStateChange()) {
            return;
        }
        // The wait is only armed while the team has the ball. For example, skill 40 and kind 2
        // give 1000 - 400 + 1000 = 1600 ms plus a random 0 to 200. Losing the ball again does not
        // clear the wait.
        if (player.level.hasBall && player.lastSeenTime == 0L) {
            player.lastSeenTime = Opponent.gameTime + 1000L
                    - player.skill * 10
                    + player.kind * 500
                    + GameMidlet.randomInt(200);
        }
        if (player.lastSeenTime != 0L && player.lastSeenTime <= Opponent.gameTime) {
            // When the deadline passes, the player goes back to state 10.
            player.pendingCommand = 10;
        }
    }

    final void tryTackle() {
        // The cooldown counts down by the frame's elapsed milliseconds. No tackle is tried until
        // it reaches zero or below.
        if (player.tackleCooldown > 0L) {
            player.tackleCooldown -= Opponent.game.elapsedMs;
        } else if (GameMidlet.randomInt(100) < 80 && match.owner != null && player.distSq < 960) {
            // The base strength falls with the level's effective skill. For example,
            // effectiveSkill 30 gives 2, and an off-balance owner adds 14, for 16.
            int strength = 5 - player.level.effectiveSkill / 10;
            if (match.owner.isOffBalance()) {
                strength += 14;
            } else if (match.owner.inRange) {
                strength += 16;
            } else if (match.owner.passing) {
                strength += 8;
            }
            // If this side still has cards in aiCards and a skill-weighted roll passes, the
            // strength is capped at 13.
            if (CardGameCanvas.aiCards[player.side] > 0 && GameMidlet.randomInt(50 + player.skill / 2) > 50) {
                strength = Math.min(strength, 13);
            }
            player.tackle(strength);
            // The cooldown shortens with skill. For example, skill 200 gives 800 ms, counted down
            // by elapsedMs above.
            player.tackleCooldown = 1000 - player.skill;
        }
        // The boost decision runs on every call, whether or not a tackle happened.
        handleShotDecision();
    }

    final void handleCorner() {
        // Entry action for state 20. penalized marks the team that did not touch the ball last,
        // the kicking team.
        player.lastSeenTime = 0L;
        player.finished = false;
        player.onScreen = false;
        player.highlighted = false;
        player.penalized = match.lastOwner.level != player.level;
        // as in resetForSetPiece, a keeper nearest the ball leaves the kick to the runner-up
        if (player.penalized && player.side == (player.level.currentIndex != 0 ? player.level.currentIndex : player.level.focusIndex)) {
            player.position.copyFrom(match.landing);
            player.becomeActive();
        } else if (player.level.rest < 2) {
            if (player.penalized) {
                player.position.copyFrom(player.level.basePos);
            } else {
                player.position.copyFrom(player.level.targetPos);
            }
            // yOff is centred on zero and xOff on 1920, and both flip sign when targetX is
            // nonzero. yOff is added to x and xOff to y.
            int yOff = GameMidlet.randomInt(2560) - 1280;
            int xOff = 1920 + GameMidlet.randomInt(1280) - 640;
            if (CardGameCanvas.targetX != 0) {
                yOff = -yOff;
                xOff = -xOff;
            }
            player.position.addX(yOff);
            player.position.addY(xOff);
            player.onScreen = true;
            player.level.rest++;
            // On a human level each placed player takes control and becomes the level target in
            // turn. The last one placed keeps it.
            if (player.level.human) {
                player.level.setControlled(player);
                player.level.target = player;
            }
        } else if (CardGameCanvas.targetX == 0) {
            player.position.y = Math.max(CardGameCanvas.targetX + 7680, player.position.y);
        } else {
            player.position.y = Math.min(CardGameCanvas.targetX - 7680, player.position.y);
        }
        // The target matches the final position, and finished is set, so the player stays until
        // another handler sends it somewhere.
        player.target.copyFrom(player.position);
        player.finished = true;
    }

    final void handleFreeKick() {
        // Once the ball is in play, non-throwers return to state 15 at once. The thrower waits
        // until its sprite is done.
        if (match.inPlay) {
            if (!player.wasActive) {
                player.pendingCommand = 15;
            } else if (player.sprite.isDone()) {
                player.pendingCommand = 15;
            }
        } else if (!checkStateChange() && player.isActive && !player.wasActive && player.overlapping) {
            // as in handleDefenderStand: a team-mate of the thrower lets the ball go to him; and
            // another restart (a period ending during the throw) takes over as it does elsewhere
            player.releaseSlot();
        }
    }

    final void chaseOpponentBall() {
        // A thrower who stops being active has its deadline cleared before anything else.
        if (!player.isActive) {
            // a ball lost before the throw drops the deadline, so handleReceive sends him after it
            player.lastSeenTime = 0L;
            return;
        }
        if (player.lastSeenTime == 0L && !match.resetFlag) {
            // This deadline is measured on Opponent.game.totalTime, not Opponent.gameTime, and is
            // compared with the same clock below. It is not armed while resetFlag is set. For
            // example, skill 30 gives 860 ms.
            player.lastSeenTime = Opponent.game.totalTime + 800L + (player.skill << 1);
        }
        if (player.lastSeenTime != 0L && player.lastSeenTime < Opponent.game.totalTime) {
            // Before the throw, a receiver is chosen if the level has none. waitingForStart is set
            // before performAction runs.
            if (player.level.target == null) {
                player.level.cycleSelection(1);
            }
            player.waitingForStart = true;
            player.performAction();
        }
    }

    final void handleFoulCheck() {
        // A nonzero targetDist, such as the 1 set by handleGoalkick, marks the game active and
        // sets the speed multiplier to 3. Once the target is reached with waitingForStart set,
        // finished is set once.
        if (player.targetDist > 0) {
            Opponent.game.active = true;
            CardGameCanvas.speedMultiplier = 3;
        } else if (!player.finished && player.waitingForStart) {
            player.finished = true;
        }
        if (player.isActive) {
            // For an active player a set flag is only cleared. The sound plays, and a human home
            // side returns to speed 1, only on a call where targetDist is 0 and the flag was
            // already clear.
            if (!Opponent.game.active) {
                Opponent.ball.playSound();
                if (CardGameCanvas.homeHuman) {
                    CardGameCanvas.speedMultiplier = 1;
                }
            } else {
                Opponent.game.active = false;
            }
            player.steerTowardNearest();
        }
    }
}
