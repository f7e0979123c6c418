/*
 * Runs the game's screen flow as a state machine keyed on SaveData.phase, with a RaceController
 * holding the race and a MenuCanvas supplying key input and drawing. Each update call reads keys
 * from the canvas, acts for the current phase and ends by resetting the canvas keys. During a race
 * (phase 5) it hands over to updateSubState, which steers the player car and ticks the race by the
 * frame's elapsed milliseconds. setPhase only records SaveData.nextPhase, so update never changes
 * SaveData.phase directly, while onPhaseEnter and onPhaseExit hold each phase's setup and
 * teardown. Menu position, selections and progress flags are shared through static SaveData
 * fields.
 */
package bto.midtown;

import javax.microedition.lcdui.Display;

import bto.sh.NameInput;

public final class GameController {
   /**
    * Gates the hold-to-unlock and hold-to-reset code in the main menu; it starts false and nothing
    * here sets it.
    */
   private static boolean cheatMode = false;
   private bto.midtown.RaceController state;
   public game.mobiles.nokia_7250.MenuCanvas canvas;
   private boolean finished;
   private long startTime;
   /**
    * Time a hold of key 5 or 6 began in the main menu; 0 means no hold is running, and it returns
    * to 0 once neither key is active.
    */
   private long holdStartTime;
   private int frameCount;
   /**
    * Time of the previous update, used to compute each frame's elapsed milliseconds;
    * resetFrameTimer moves it to now.
    */
   private long lastFrameTime;
   /**
    * Race sub-state seen on the previous race frame, compared with the current one to spot the
    * first frame of a new sub-state.
    */
   private int lastSubState;

   public GameController(Display display) {
      bto.midtown.SaveData.loadProgress();
      this.state = new bto.midtown.RaceController();
      this.canvas = new game.mobiles.nokia_7250.MenuCanvas();
      this.canvas.setGameState(this.state);
      this.startTime = System.currentTimeMillis();
      this.frameCount = 0;
      // Starting lastFrameTime at startTime makes the first update's elapsed time count from
      // construction.
      this.lastFrameTime = this.startTime;
      display.setCurrent(this.canvas);
      this.state.loadSounds();
      this.finished = false;
   }

   public final void setPhase(int phase) {
      // Only queues the change; SaveData.phase keeps its value for the rest of the current update,
      // so later checks in the same frame still see the old phase.
      bto.midtown.SaveData.nextPhase = phase;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void onPhaseEnter() {
      switch (bto.midtown.SaveData.phase) {
         case 0:
         default:
            break;
         case 1:
            this.state.loadLevel();
            // Starts the timer that update uses to leave this phase after 2000 ms; phase 2 does
            // not restart it, so the intro's step count keeps running from here.
            bto.midtown.SaveData.phaseStartTime = System.currentTimeMillis();
            break;
         case 2:
         case 5:
            break;
         case 3:
            bto.midtown.SaveData.phaseStartTime = System.currentTimeMillis();
            break;
         case 4:
            bto.midtown.SaveData.cursor = 0;
            this.canvas.clearAllKeys();
            break;
         case 6:
            game.mobiles.nokia_7250.MenuCanvas.loadingDots = -1;
            this.state.loadingStep = 0;
            break;
         case 7:
            int car;
            // Places the cursor on the first of the four entries in this mode whose flag is
            // exactly 1, skipping 0 and the 2 written when a stage is finished; for a row {2, 2,
            // 1, 0} the cursor lands on 2, and a row with no 1 leaves car at 4 so the cursor falls
            // back to 0.
            for(car = 0; car < 4; ++car) {
               if(bto.midtown.SaveData.flags[this.state.mode][car] == 1) {
                  bto.midtown.SaveData.cursor = car;
                  break;
               }
            }

            if(car == 4) {
               bto.midtown.SaveData.cursor = 0;
            }

            // Resets the race sub-state to 0, which phase 17 checks before it will start a race.
            this.state.state = 0;
            this.canvas.clearAllKeys();
            break;
         case 8:
            bto.midtown.SaveData.cursor = 0;
            break;
         case 9:
            // Drains every pending digit so stale presses are not typed into the name when the
            // options screen opens.
            while(this.canvas.consumeDigit() != -1) {
               ;
            }

            bto.midtown.SaveData.cursor = 0;
            break;
         case 10:
            // Credits timing starts here; update leaves phase 10 once the whole seconds since this
            // exceed canvas.creditCount.
            this.canvas.startTime = System.currentTimeMillis();
            this.canvas.loadCredits();
            break;
         case 20:
            bto.midtown.SaveData.frameCounter = 0;
      }

   }

   public final void onPhaseExit() {
      switch(bto.midtown.SaveData.phase) {
      case 2:
         for(int i = 0; i < bto.midtown.SaveData.introImages.length; ++i) {
            game.mobiles.nokia_7250.GameImages.unloadImage(bto.midtown.SaveData.introImages[i]);
         }

         bto.midtown.TextLoader.lines[16] = null;
         this.canvas.renderScene();
         game.mobiles.nokia_7250.GameImages.loadHudImages();
         break;
      case 3:
         game.mobiles.nokia_7250.GameImages.unloadImage(24);
         break;
      case 5:
         game.mobiles.nokia_7250.GameImages.unloadMenuImages();
         break;
      case 10:
         this.canvas.releaseCredits();
      }

   }

   public final void resetFrameTimer() {
      // Called so the next update does not count the time since the previous frame as race time.
      this.lastFrameTime = System.currentTimeMillis();
   }

   public final void update() {
      ++bto.midtown.SaveData.frameCounter;
      long now = System.currentTimeMillis();
      // Elapsed time is measured every frame but only handed on in phase 5, where it drives the
      // race update.
      long elapsed = now - this.lastFrameTime;
      this.lastFrameTime = now;
      ++this.frameCount;
      switch(bto.midtown.SaveData.phase) {
      case 0:
         this.setPhase(1);
         break;
      case 1:
         // Leaves after key 4 or once 2000 ms have passed since phaseStartTime was set on entering
         // phase 1.
         if(this.canvas.consumeKey(4) || System.currentTimeMillis() - bto.midtown.SaveData.phaseStartTime > 2000L) {
            this.setPhase(2);
         }
         break;
      case 2:
         // One step per whole 2000 ms; pressing key 4 moves phaseStartTime back by 2000 ms, which
         // skips one step. With three intro images and no keys, phase 3 is requested once
         // elapsedSteps reaches 4, that is after 8000 ms counted from the start of phase 1.
         int elapsedSteps = (int)((System.currentTimeMillis() - bto.midtown.SaveData.phaseStartTime) / 2000L);
         if(this.canvas.consumeKey(4)) {
            bto.midtown.SaveData.phaseStartTime -= 2000L;
         } else if(elapsedSteps > bto.midtown.SaveData.introImages.length) {
            this.setPhase(3);
         }
         break;
      case 3:
         if(this.canvas.anyKeyPressed) {
            this.setPhase(4);
         }
         break;
      case 4:
         // Keys 0 and 1 move the cursor over six menu entries, wrapping between 0 and 5.
         if(this.canvas.consumeKey(0)) {
            --bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor < 0) {
               bto.midtown.SaveData.cursor = 5;
            }
         }

         if(this.canvas.consumeKey(1)) {
            ++bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor > 5) {
               bto.midtown.SaveData.cursor = 0;
            }
         }

         if(this.canvas.consumeKey(4)) {
            // Entries 0 to 2 pick race mode 1, 3 or 2 and go to the stage list in phase 7; entries
            // 3, 4 and 5 open phases 11, 9 and 10.
            switch(bto.midtown.SaveData.cursor) {
            case 0:
               this.state.mode = 1;
               this.setPhase(7);
               break;
            case 1:
               this.state.mode = 3;
               this.setPhase(7);
               break;
            case 2:
               this.state.mode = 2;
               this.setPhase(7);
               break;
            case 3:
               this.setPhase(11);
               break;
            case 4:
               this.setPhase(9);
               break;
            case 5:
               this.setPhase(10);
               break;
            default:
               break;
            }

         }

         // Key 7 asks for phase 19, where key 4 ends the game.
         if(this.canvas.consumeKey(7)) {
            this.setPhase(19);
         }

         // holding key 5 or key 6 for five seconds unlocks or resets all progress
         if(cheatMode) {
            if(this.canvas.isKeyActive(5)) {
               if(this.holdStartTime > 0L) {
                  if(System.currentTimeMillis() - this.holdStartTime > 5000L) {
                     for(int i = 0; i < bto.midtown.SaveData.flags.length; ++i) {
                        for(int k = 0; k < bto.midtown.SaveData.flags[i].length; ++k) {
                           bto.midtown.SaveData.flags[i][k] = 1;
                        }
                     }

                     for(int i = 0; i < bto.midtown.SaveData.carLocked.length; ++i) {
                        bto.midtown.SaveData.carLocked[i] = false;
                     }
                  }
               } else {
                  this.holdStartTime = System.currentTimeMillis();
               }
            } else if(this.canvas.isKeyActive(6)) {
               if(this.holdStartTime > 0L) {
                  if(System.currentTimeMillis() - this.holdStartTime > 5000L) {
                     for(int i = 0; i < bto.midtown.SaveData.flags.length; ++i) {
                        for(int k = 0; k < bto.midtown.SaveData.flags[i].length; ++k) {
                           bto.midtown.SaveData.flags[i][k] = 0;
                        }
                     }

                     // After the reset, the first two entries of rows 0 and 3 are unlocked again,
                     // and every car except car 0 is locked.
                     for(int i = 0; i < 2; ++i) {
                        bto.midtown.SaveData.flags[0][i] = 1;
                        bto.midtown.SaveData.flags[3][i] = 1;
                     }

                     for(int i = 1; i < bto.midtown.SaveData.carLocked.length; ++i) {
                        bto.midtown.SaveData.carLocked[i] = true;
                     }
                  }
               } else {
                  this.holdStartTime = System.currentTimeMillis();
               }
            } else {
               this.holdStartTime = 0L;
            }
         }
         break;
      case 5:
         this.updateSubState(elapsed);
         break;
      case 6:
         byte stageFile;
         // Loading runs one advanceLoading step per frame until loadingStep reaches 4; key 4 is
         // consumed each step so presses made while loading are discarded. At step 4 the scene is
         // refreshed and the game waits in phase 20 for a key.
         if(this.state.loadingStep < 4) {
            stageFile = bto.midtown.SaveData.stageFiles[this.state.mode][bto.midtown.SaveData.selected];
            this.state.advanceLoading(stageFile);
            this.canvas.consumeKey(4);
         } else if(this.state.loadingStep == 4) {
            this.canvas.updateScene();
            this.setPhase(20);
         }
         break;
      case 7:
         // Only modes 0 and 1 can be switched in this screen, key 1 going from 1 to 0 and key 0
         // back, each switch resetting the cursor.
         if(this.state.mode == 1) {
            if(this.canvas.consumeKey(1)) {
               this.state.mode = 0;
               bto.midtown.SaveData.cursor = 0;
            }
         } else if(this.state.mode == 0) {
            if(this.canvas.consumeKey(0)) {
               this.state.mode = 1;
               bto.midtown.SaveData.cursor = 0;
            }
         }

         // The cursor is clamped to the current mode's stage list, which keeps it a valid index
         // after a mode switch or on first entry.
         if(bto.midtown.SaveData.cursor < 0) {
            bto.midtown.SaveData.cursor = 0;
         } else if(bto.midtown.SaveData.cursor >= bto.midtown.SaveData.stageFiles[this.state.mode].length) {
            bto.midtown.SaveData.cursor = bto.midtown.SaveData.stageFiles[this.state.mode].length - 1;
         }

         if(this.canvas.consumeKey(2) && bto.midtown.SaveData.cursor > 0) {
            --bto.midtown.SaveData.cursor;
         } else if(this.canvas.consumeKey(3) && bto.midtown.SaveData.cursor < bto.midtown.SaveData.stageFiles[this.state.mode].length - 1) {
            ++bto.midtown.SaveData.cursor;
         }

         // Key 7 returns to the main menu; key 4 takes the stage only when its flag is not 0,
         // going to phase 17 in modes 0 and 1 and to car selection (phase 8) in the other modes.
         if(this.canvas.consumeKey(7)) {
            this.setPhase(4);
         } else if(this.canvas.consumeKey(4) && bto.midtown.SaveData.flags[this.state.mode][bto.midtown.SaveData.cursor] != 0) {
            bto.midtown.SaveData.selected = bto.midtown.SaveData.cursor;
            if(this.state.mode != 0 && this.state.mode != 1) {
               this.setPhase(8);
            } else {
               this.setPhase(17);
            }
         }
         break;
      case 8:
         // The cursor runs over four cars, 0 to 3, without wrapping; a locked car cannot be
         // chosen.
         if(this.canvas.consumeKey(2) && bto.midtown.SaveData.cursor > 0) {
            --bto.midtown.SaveData.cursor;
         } else if(this.canvas.consumeKey(3) && bto.midtown.SaveData.cursor < 3) {
            ++bto.midtown.SaveData.cursor;
         } else if(this.canvas.consumeKey(7)) {
            this.setPhase(7);
         } else if(this.canvas.consumeKey(4) && !bto.midtown.SaveData.carLocked[bto.midtown.SaveData.cursor]) {
            bto.midtown.SaveData.selectedCar = bto.midtown.SaveData.cursor;
            // The race is set up for the chosen stage before the car is selected, then phase 6
            // loads it.
            this.state.setup(this.state.mode, (byte)bto.midtown.SaveData.selected);
            this.state.selectCar((byte)bto.midtown.SaveData.selectedCar);
            this.setPhase(6);
         }
         break;
      case 9:
         // Options screen: row 0 edits the player name, rows 1 and 2 toggle sound and vibration
         // with key 2 or 3, and row 3 opens phase 15 with key 4.
         switch(bto.midtown.SaveData.cursor) {
         case 0:
            if(this.canvas.hasDigitInput()) {
               int digit = this.canvas.consumeDigit();
               bto.midtown.SaveData.playerProfile.appendDigit(digit);
               this.canvas.consumeKey(0);
               this.canvas.consumeKey(1);
            }

            if(this.canvas.isKeyActive(0) || this.canvas.isKeyActive(1)) {
               bto.midtown.SaveData.playerProfile.backspace();
               if(bto.midtown.SaveData.playerProfile.getName().length() == 0) {
                  bto.midtown.SaveData.playerProfile = new NameInput(4, "NAME");
               }
            }
            break;
         case 1:
            if(this.canvas.consumeKey(2) || this.canvas.consumeKey(3)) {
               bto.sh.mobiles.nokia_7250.SoundCanvas.soundEnabled = !bto.sh.mobiles.nokia_7250.SoundCanvas.soundEnabled;
            }
            break;
         case 2:
            if(this.canvas.consumeKey(2) || this.canvas.consumeKey(3)) {
               bto.sh.mobiles.nokia_7250.SoundCanvas.vibrationEnabled = !bto.sh.mobiles.nokia_7250.SoundCanvas.vibrationEnabled;
               if(bto.sh.mobiles.nokia_7250.SoundCanvas.vibrationEnabled) {
                  // A short vibration confirms that vibration was switched on.
                  bto.sh.mobiles.nokia_7250.SoundCanvas.vibrate(100, 1000);
               }
            }
            break;
         case 3:
            if(this.canvas.consumeKey(4)) {
               this.setPhase(15);
            }
         }

         bto.midtown.SaveData.playerProfile.updateCursor();
         // The cursor wraps over as many rows as TextLoader.optionLines has.
         if(this.canvas.consumeKey(0)) {
            --bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor < 0) {
               bto.midtown.SaveData.cursor = bto.midtown.TextLoader.optionLines.length - 1;
            }
         }

         if(this.canvas.consumeKey(1)) {
            ++bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor == bto.midtown.TextLoader.optionLines.length) {
               bto.midtown.SaveData.cursor = 0;
            }
         }

         // Key 7 saves progress and returns to the main menu; on row 0 an empty name is first
         // replaced with the default NameInput.
         if(this.canvas.consumeKey(7)) {
            if(bto.midtown.SaveData.cursor == 0 && bto.midtown.SaveData.playerProfile.getName().length() == 0) {
               bto.midtown.SaveData.playerProfile = new NameInput(4, "NAME");
            }

            bto.midtown.SaveData.saveProgress();
            this.setPhase(4);
         }
         break;
      case 10:
         // Integer division means a creditCount of 5 ends the credits once 6000 ms have passed;
         // key 7 ends them early.
         if((System.currentTimeMillis() - this.canvas.startTime) / 1000L > this.canvas.creditCount || this.canvas.consumeKey(7)) {
            this.setPhase(4);
         }
         break;
      case 11:
         // Phases 11 to 13 form a chain of pages: key 3 goes forward, key 2 back, and key 4
         // returns to the main menu.
         if(this.canvas.consumeKey(4)) {
            this.setPhase(4);
         } else if(this.canvas.consumeKey(3)) {
            this.setPhase(12);
         }
         break;
      case 12:
         if(this.canvas.consumeKey(4)) {
            this.setPhase(4);
         } else if(this.canvas.consumeKey(3)) {
            this.setPhase(13);
         } else if(this.canvas.consumeKey(2)) {
            this.setPhase(11);
         }
         break;
      case 13:
         if(this.canvas.consumeKey(4)) {
            this.setPhase(4);
         } else if(this.canvas.consumeKey(2)) {
            this.setPhase(12);
         }
         break;
      default:
         break;
      case 15:
         // Phases 15 and 16 step between each other with keys 4 and 7, and each can return to the
         // options screen (phase 9).
         if(this.canvas.consumeKey(4)) {
            this.setPhase(16);
         } else if(this.canvas.consumeKey(7)) {
            this.setPhase(9);
         }
         break;
      case 16:
         if(this.canvas.consumeKey(7)) {
            this.setPhase(15);
         } else if(this.canvas.consumeKey(4)) {
            this.setPhase(9);
         }
         break;
      case 17:
         // With sub-state 0, key 4 sets up the stage and selects car 1 in mode 0 or car 0
         // otherwise, then loads; in any other sub-state key 4 only returns to the stage list.
         if(this.state.state == 0) {
            if(this.canvas.consumeKey(7)) {
               this.setPhase(7);
            } else if(this.canvas.consumeKey(4)) {
               this.state.setup(this.state.mode, (byte)bto.midtown.SaveData.selected);
               this.state.selectCar(this.state.mode == 0?(byte)1:0);
               this.setPhase(6);
            }
         } else if(this.canvas.consumeKey(4)) {
            this.setPhase(7);
         }
         break;
      case 18:
         // Shown after advanceEvent finds a next event; key 4 returns to the stage list in modes 2
         // and 3 and to phase 17 otherwise.
         if(this.canvas.consumeKey(4)) {
            byte mode = this.state.mode;
            if(mode == 2 || mode == 3) {
               this.setPhase(7);
            } else {
               this.setPhase(17);
            }
         }
         break;
      case 19:
         if(this.canvas.consumeKey(4) || this.canvas.consumeKey(4)) {
            // Setting finished makes isFinished report true.
            this.finished = true;
         } else if(this.canvas.consumeKey(7)) {
            this.setPhase(4);
         }
         break;
      case 20:
         // Any key starts the race: the race clock is stamped, the sub-state reset to 0 and the
         // start sound played.
         if(this.canvas.anyKeyPressed) {
            this.state.startTime = System.currentTimeMillis();
            this.state.state = 0;
            this.setPhase(5);
            this.state.playStartSound();
         }
      }

      // The canvas keys are reset once per update, after whichever phase ran.
      this.canvas.resetKeys();
   }

   /**
    * Handles race input by sub-state. Sub-states 2 and 3, and any not listed, update the race and
    * return early; sub-states 1 and 4 fall through to the driving controls after the switch.
    * lastSubState is stored just before each state.update, so a state that the update switches to
    * is seen as new on the next frame.
    */
   private final void updateSubState(long elapsed) {
      switch(this.state.state) {
      case 1:
         break;
      case 2:
         // On the first frame of this sub-state a pending key 4 is dropped, so a press made before
         // the sub-state began cannot act on it.
         if(this.lastSubState != this.state.state) {
            this.canvas.consumeKey(4);
         }

         if(this.canvas.consumeKey(4)) {
            // Key 4 marks the stage with flag 2 and saves; if advanceEvent returns an index other
            // than -1 it goes to phase 18 with that index on the canvas, else to phase 17 in timed
            // races or to the stage list otherwise.
            bto.midtown.SaveData.flags[this.state.mode][this.state.stageIndex] = 2;
            int nextEvent;
            if((nextEvent = bto.midtown.SaveData.advanceEvent(this.state.mode, this.state.stageIndex)) != -1) {
               this.setPhase(18);
               this.canvas.selectedIndex = nextEvent;
            } else if(this.state.isTimed()) {
               this.setPhase(17);
            } else {
               this.setPhase(7);
            }

            bto.midtown.SaveData.saveProgress();
         }

         this.lastSubState = this.state.state;
         this.state.update((int)elapsed);
         return;
      case 3:
         if(this.lastSubState != this.state.state) {
            this.canvas.consumeKey(4);
         }

         // Only untimed races offer key 7, which reloads the same stage with the same car through
         // phase 6.
         if(!this.state.isTimed()) {
            if(this.canvas.consumeKey(7)) {
               this.state.selectCar((byte)bto.midtown.SaveData.selectedCar);
               this.state.setup(this.state.mode, (byte)bto.midtown.SaveData.selected);
               this.setPhase(6);
               this.lastSubState = this.state.state;
               this.state.update((int)elapsed);
               return;
            }
         }

         if(this.canvas.consumeKey(4)) {
            if(this.state.isTimed()) {
               this.setPhase(17);
            } else {
               this.setPhase(7);
            }
         }

         this.lastSubState = this.state.state;
         this.state.update((int)elapsed);
         return;
      case 4:
         // Pause menu with three entries wrapping 0 to 2: entry 0 resumes driving, 1 restarts the
         // stage with the player's current car type, and 2 returns to the main menu.
         if(this.canvas.consumeKey(1)) {
            ++bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor > 2) {
               bto.midtown.SaveData.cursor = 0;
            }
         } else if(this.canvas.consumeKey(0)) {
            --bto.midtown.SaveData.cursor;
            if(bto.midtown.SaveData.cursor < 0) {
               bto.midtown.SaveData.cursor = 2;
            }
         } else if(this.canvas.consumeKey(4)) {
            switch(bto.midtown.SaveData.cursor) {
            case 0:
               this.state.state = 1;
               break;
            case 1:
               this.state.selectCar((byte)this.state.playerCar.type);
               this.state.setup(this.state.mode, (byte)bto.midtown.SaveData.selected);
               this.setPhase(6);
               break;
            case 2:
               this.state.state = 1;
               this.setPhase(4);
            }
         }
         break;
      default:
         this.lastSubState = this.state.state;
         this.state.update((int)elapsed);
         return;
      }

      // Driving controls: keys 0 and 1 steer, 2 accelerates and 3 brakes while held, 5 or 7 opens
      // the pause menu at entry 0, and 6 toggles the minimap.
      if(this.canvas.isKeyActive(0)) {
         this.state.playerCar.steerLeft();
      }

      if(this.canvas.isKeyActive(1)) {
         this.state.playerCar.steerRight();
      }

      if(this.canvas.consumeKey(5) || this.canvas.consumeKey(7)) {
         this.state.state = 4;
         bto.midtown.SaveData.cursor = 0;
      }

      if(this.canvas.consumeKey(6)) {
         bto.midtown.TileMapRenderer.showMinimap = !bto.midtown.TileMapRenderer.showMinimap;
      }

      if(this.canvas.isKeyActive(2)) {
         this.state.playerCar.accelerate();
      }

      if(this.canvas.isKeyActive(3)) {
         this.state.playerCar.brake();
      }

      this.lastSubState = this.state.state;
      this.state.update((int)elapsed);
   }

   public final void resumeMenu() {
      // Moves a race that is in driving sub-state 1 to the pause menu; in any other phase or
      // sub-state it does nothing.
      if(bto.midtown.SaveData.phase == 5 && this.state.state == 1) {
         this.state.state = 4;
      }

   }

   public final void restart() {
      // Also clears every held key so a press from before the restart is not read afterwards.
      this.resetFrameTimer();
      this.canvas.clearAllKeys();
   }
}
