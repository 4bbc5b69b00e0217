/**
 * Places an enemy from a placement record and runs it through a state machine once per tick.
 * applyPlacement snaps the enemy to the nearer end of its lane and sets it waiting. It also binds
 * the enemy to an animation sequencer for its kind, which is created on first use and shared by
 * every enemy of that kind. update then cycles between waiting and crossing: after the lane's wait
 * time the enemy walks to the opposite bound, turns round and waits again. State 9 plays a
 * six-tick arc that ends dead, state 27 a six-tick pause, and an enemy without a lane only turns
 * to face the player.
 */
public final class Enemy extends Hero
{
    static final byte STATE_WAITING = 1;
    static final byte STATE_CROSSING = 2;
    static final byte STATE_DEAD = 6;
    /**
     * Same value as the arc state handled in update; this class only initializes it.
     */
    public byte actionCode = 9;
    /**
     * Shared by every enemy of kind 12; the 02 and 03 fields serve kinds 13 and 14 the same way.
     */
    public static Sequencer enemy01Anim;
    public static Sequencer enemy02Anim;
    public static Sequencer enemy03Anim;
    /**
     * Indexed by facing in state 27, so facing 3 shows sequence 2 and facing 4 shows sequence 1.
     */
    public static final byte[] dirFrames = { 3, 0, 0, 2, 1 };
    /**
     * Index into level.map.spawns, or -1 for an enemy with no lane, which only turns toward the
     * player.
     */
    public byte lane;
    public byte kind;

    /**
     * Nulling the shared sequencers makes the next applyPlacement of each kind create and load its
     * animation again.
     */
    public static void clearAnims()
    {
        Enemy.enemy03Anim = null;
        Enemy.enemy02Anim = null;
        Enemy.enemy01Anim = null;
    }

    public Enemy( final Level level )
    {
        // Hero.level is static and is only filled if no earlier sprite set it.
        super( level, 30 );
        if ( Hero.level == null )
        {
            Hero.level = level;
        }
        // Size, kind, lane and animation are filled in later by applyPlacement.
        this.isEnemy = true;
    }

    public final void applyPlacement( final int[] placement )
    {
        // Reads x, y, kind and lane from placement indices 0, 1, 2 and 4.
        this.offsetX = ( short )placement[ 0 ];
        this.offsetY = ( short )placement[ 1 ];
        this.kind = ( byte )placement[ 2 ];
        this.lane = ( byte )placement[ 4 ];
        if ( this.lane != -1 )
        {
            // keep the lane's smaller x bound first
            if ( Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ] > Hero.level.map.spawns[ this.lane ][ 1 ][ 0 ] )
            {
                // The swap is written back into the shared map, so later enemies on this lane and
                // the crossing code in update see bound 0 as the smaller x.
                final short lowerX = Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ];
                Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ] = Hero.level.map.spawns[ this.lane ][ 1 ][ 0 ];
                Hero.level.map.spawns[ this.lane ][ 1 ][ 0 ] = lowerX;
            }
            // Snaps to whichever bound is nearer and faces the other one: with bounds 100 and 300
            // the midpoint is 200, so x 150 becomes 100 with facing 4 (toward larger x) and x 250
            // becomes 300 with facing 3.
            if ( this.offsetX < Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ] + ( Hero.level.map.spawns[ this.lane ][ 1 ][ 0 ] - Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ] ) / 2 )
            {
                this.offsetX = Hero.level.map.spawns[ this.lane ][ 0 ][ 0 ];
                this.facing = 4;
            }
            else
            {
                this.offsetX = Hero.level.map.spawns[ this.lane ][ 1 ][ 0 ];
                this.facing = 3;
            }
        }
        // Stays null for any kind other than 12, 13 or 14.
        Sequencer sequencer = null;
        // Every placement starts in the waiting state.
        this.setState( (byte)1 );
        switch ( this.kind )
        {
            case 12:
            {
                this.width = 24;
                this.height = 24;
                // Created and loaded only once; later enemies of this kind reuse it, and the
                // release is queued with the same id, 30, that the sequencer was built with.
                if ( Enemy.enemy01Anim == null )
                {
                    ( Enemy.enemy01Anim = new Sequencer( true, 30, 60 ) ).loadResource( "enemy01.ani" );
                    Level.queueRelease( 30 );
                }
                sequencer = Enemy.enemy01Anim;
                // Kinds 12 and 13 walk 2 per tick; kind 14 walks 10 and also gets the extraSteps
                // pattern while crossing.
                this.walkSpeed = 2;
                this.pointValue = 20;
                break;
            }
            case 13:
            {
                this.width = 24;
                this.height = 24;
                if ( Enemy.enemy02Anim == null )
                {
                    ( Enemy.enemy02Anim = new Sequencer( true, 31, 60 ) ).loadResource( "enemy02.ani" );
                    Level.queueRelease( 31 );
                }
                sequencer = Enemy.enemy02Anim;
                this.walkSpeed = 2;
                this.pointValue = 30;
                break;
            }
            case 14:
            {
                this.width = 85;
                this.height = 32;
                if ( Enemy.enemy03Anim == null )
                {
                    ( Enemy.enemy03Anim = new Sequencer( true, 32, 60 ) ).loadResource( "enemy03.ani" );
                    Level.queueRelease( 32 );
                }
                sequencer = Enemy.enemy03Anim;
                this.walkSpeed = 10;
                this.pointValue = 50;
                break;
            }
        }
        this.copyFrom( sequencer );
    }

    @Override
    public final void update()
    {
        // A pending change in nextState takes effect here at the start of the tick, so each new
        // state begins with stateTime 0 and prevState records the state left.
        if ( this.nextState != this.state )
        {
            this.stateTime = 0;
            this.prevState = this.state;
            this.state = this.nextState;
        }
        // States 9, 6 and 27 clear this again below; crossing is only read in state 2.
        this.canMove = true;
        boolean crossing = true;
        switch ( this.state )
        {
            case 1:
            {
                // Waiting shows sequence 2 when facing 3 and sequence 3 when facing 4.
                this.currentSequence = ( ( this.facing == 3 ) ? 2 : 3 );
                if ( this.lane != -1 )
                {
                    // The wait time comes from the lane's first bound entry; once stateTime
                    // exceeds it (21 for a value of 20), the enemy starts crossing toward the
                    // bound it faces.
                    final short waitTicks = Hero.level.map.spawns[ this.lane ][ 0 ][ 2 ];
                    if ( this.stateTime > waitTicks )
                    {
                        this.setState( STATE_CROSSING );
                    }
                }
                else
                {
                    // An enemy without a lane never leaves this state here; it only turns toward
                    // the player, facing 3 when the player is at smaller x.
                    if ( this.offsetX > Hero.level.player.offsetX )
                    {
                        this.facing = 3;
                    }
                    else
                    {
                        this.facing = 4;
                    }
                }
                ++this.stateTime;
                break;
            }
            case 2:
            {
                // Crossing shows sequence 0 when facing 3 and sequence 1 when facing 4.
                this.currentSequence = ( ( this.facing == 3 ) ? 0 : 1 );
                // extra step for kind 14, indexed by stateTime
                final int[] extraSteps = { 0, 0, -6, -6, 0, 0 };
                // The target is the bound in the facing direction: bound 0 (smaller x) when facing
                // 3, bound 1 when facing 4.
                final short endX = Hero.level.map.spawns[ this.lane ][ ( this.facing == 3 ) ? 0 : 1 ][ 0 ];
                if ( this.facing == 4 )
                {
                    // When moveSprite reports a move, x is clamped to endX so an overshoot stops
                    // exactly at the bound (x 305 with endX 300 becomes 300 and crossing ends).
                    // When it reports none, the crossing ends where the enemy stands. In both
                    // cases the enemy turns round and waits again.
                    if ( Hero.level.moveSprite( this, this.walkSpeed + ( ( this.kind == 14 ) ? extraSteps[ this.stateTime ] : 0 ), 6, false ) )
                    {
                        this.offsetX = ( short )Math.min( this.offsetX, endX );
                        crossing = ( this.offsetX != endX );
                    }
                    else
                    {
                        crossing = false;
                    }
                    if ( !crossing )
                    {
                        this.facing = 3;
                        this.setState( STATE_WAITING );
                    }
                }
                else
                {
                    // Mirror image for facing 3: the step is negated, max keeps x from passing
                    // below endX, and arrival turns the enemy to facing 4.
                    if ( Hero.level.moveSprite( this, -this.walkSpeed - ( ( this.kind == 14 ) ? extraSteps[ this.stateTime ] : 0 ), 6, false ) )
                    {
                        this.offsetX = ( short )Math.max( this.offsetX, endX );
                        crossing = ( this.offsetX != endX );
                    }
                    else
                    {
                        crossing = false;
                    }
                    if ( !crossing )
                    {
                        this.facing = 4;
                        this.setState( STATE_WAITING );
                    }
                }
                // Keeps stateTime inside extraSteps: it runs 0..5, then wraps to 1. For kind 14
                // (speed 10) the steps are therefore 10, 10, 4, 4, 10, 10, and then 10, 4, 4, 10,
                // 10 repeating.
                if ( this.stateTime >= extraSteps.length - 1 )
                {
                    this.stateTime = 0;
                }
                ++this.stateTime;
                break;
            }
            case 9:
            {
                // Input is blocked, and x and y are changed directly rather than through
                // moveSprite, so nothing stops the arc.
                this.currentSequence = ( ( this.facing == 3 ) ? 4 : 5 );
                this.canMove = false;
                ++this.stateTime;
                // stateTime is raised first, so over ticks 1..6 x moves 16, 24, 32, 40, 48, 56
                // (216 in total) in the facing direction, while y decreases by 3, 6, 9, 12, 15, 18
                // (63 in total).
                if ( this.facing == 4 )
                {
                    this.offsetX += 8 * ( this.stateTime + 1 );
                }
                else
                {
                    this.offsetX -= 8 * ( this.stateTime + 1 );
                }
                this.offsetY -= 3 * this.stateTime;
                // After the sixth tick the delay is zeroed and the enemy enters the dead state,
                // which only keeps canMove false.
                if ( this.stateTime > 5 )
                {
                    this.setDelay( 0 );
                    this.setState( STATE_DEAD );
                    break;
                }
                break;
            }
            case 6:
            {
                this.canMove = false;
                break;
            }
            case 27:
            {
                // A six-tick pause showing the dirFrames sequence for the current facing, then
                // back to waiting.
                this.currentSequence = Enemy.dirFrames[ this.facing ];
                this.canMove = false;
                ++this.stateTime;
                if ( this.stateTime >= 6 )
                {
                    this.setState( STATE_WAITING );
                    break;
                }
                break;
            }
        }
        // Advances the animation on every tick, whatever the state.
        this.stepFrame();
    }

    @Override
    public final void draw()
    {
        this.tick();
    }
}
