// 移动角色类
// 用于表示可以移动的角色
public final class MovingActor extends Hero
{	
	public byte lane;// 车道
	public boolean dead;// 是否死亡
	public boolean blocked;// 是否被阻挡
	public byte variant;// 变体

	/**
	 * Indexed by typeId, which must be 0 to 3. State 27 plays the entry minus one and states 1 and
	 * 30 play the entry itself, so typeId 2 uses sequences 4 and 5.
	 */
	public static final byte[] TYPE_SEQUENCES = {1,3,5,7};

	public MovingActor nextActor = null;
	public boolean absolutePos;
	// 构造函数,初始化移动角色
	// 参数:stage,关卡对象
	//      layer,层
	public MovingActor(Level stage, int layer){
		super(stage,layer);
		isActor = true;
		absolutePos = false;
	}

	// 初始化移动角色
	// 参数:x,x坐标
	//      y,y坐标
	//      a1,a2等参数用于设置角色的属性
	public final void init(int x, int y, int a1, int a2, int a3, int a4){
		if(absolutePos){
			setOffset(x,y);
		}
		else{
			// Only the start offset honours absolutePos. The spawn point below always goes through
			// Draw.toPixels.
			setOffset(Draw.toPixels(x),Draw.toPixels(y));
		}
		typeId = (byte)a1;
		variant = (byte)a3;
		setState((byte)27);
        spawnX = (short)Draw.toPixels(x);
        spawnY = (short)Draw.toPixels(y);
        canMove = true;
        lane = (byte)a4;
		dead = false;
		blocked = false;
		// Any typeId outside 0 to 3 leaves width and height as they were.
		switch(typeId)
		{
     	case 0:
         	height = 16;
         	width = 16;
			break;

    	case 1:
    		height = 32;
        	width = 32;
			break;

    	case 2:
			height = 32;
        	width = 32;
			break;

    	case 3:
        	height = 16;
        	width = 32;
			break;

		default:
			break;
		}
	}

	// 更新移动状态
	// 根据当前状态更新角色的移动行为
	public final void update(){
		// A pending state change is applied before acting, restarting stateTime and the frame
		// index.
		if(nextState != state){
			stateTime = 0;
			resetIndex();
			state = nextState;
		}
		switch(state){
		case 27:
			currentSequence = TYPE_SEQUENCES[typeId] - 1;
			level.moveSprite(this,0,0,false);
			// This leaves state 27 a few frames before the sequence ends. With length 10 it leaves
			// on the 9th update.
			if(stateTime++ > this.getSequenceLength(TYPE_SEQUENCES[typeId] - 1) - 3){
				setState((byte)1);
			}
			break;

		case 1:
			partnerLink = null;
			currentSequence = TYPE_SEQUENCES[typeId];
			airborne = false;
			facing = 4;
			level.moveSprite(this,0,6,false);
			if(offsetY > level.map.mapHeight){
				kill();
			}
			break;

		case 2:
			airborne = false;
			if(partnerLink != null){
				// Steps 4 pixels toward the partner, and min/max stop it from overshooting. Once
				// aligned, the partner starts chasing and this actor moves to state 28.
				if(offsetX != partnerLink.offsetX){
					if(offsetX < partnerLink.offsetX){
						offsetX = Math.min(offsetX + 4,partnerLink.offsetX);
					}
					else{
						offsetX = Math.max(offsetX - 4,partnerLink.offsetX);
					}
				}
				else{
					partnerLink.chasing = true;
					setState((byte)28);
				}
			}
			break;

		case 6:
			offsetY += 12;
			currentSequence = 1;
			if(offsetY > LevelMap.screenH + LevelMap.viewY){
				kill();
			}
			break;

		case 30:
			currentSequence = TYPE_SEQUENCES[typeId];
			if(!level.moveSprite(this,(facing == 3) ? -14 : 14,0,true)){
				blocked = true;
			}
			break;

		case 32:
			airborne = false;
			if(level.player.state != 32 || state == 5){
				setState((byte)1);
			}
			break;

		case 33:
			airborne = false;
			if(level.player.state != 33 || !level.player.unblocked || state == 5){
				setState((byte)1);
			}
			else{
				level.moveSprite(this,(facing == 3) ? -4 : 4,6,false);
			}
			break;

		case 5:
			airborne = true;
			level.moveSprite(this,0,8,false);
			break;

		case 28:
			canMove = false;
			// A zero delay makes the next tick deactivate the sprite.
			setDelay(0);
			// Checked before the increment, so kill runs on the 11th update in this state.
			if(stateTime == 10){
				kill();
			}
			stateTime++;
			break;

		default:
			break;
		}
		stepFrame();
	}

	// 绘制帧
	// 调用tick方法更新角色状态
	public final void draw(){
		tick();
	}
	public final void kill(){
		// lane must be a valid first index into SpriteManager.dropData.
		SpriteManager.dropData[lane][6]--;
		dead = true;
	}
}
