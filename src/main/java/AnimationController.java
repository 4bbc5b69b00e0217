// 动画控制器
// 用于控制角色的各种动画状态
public final class AnimationController{	
			
	private byte frameCount;// 帧数
	private byte state;// 状态
	public Sequencer sprite;// 精灵
	public byte animType;// 动画类型
	public boolean ready;// 准备就绪
	private byte frameDelay;// 帧延迟

	// 初始化动画控制器
	// 参数:offsetX,偏移X坐标
	//      offsetY,偏移Y坐标
	//      type,动画类型
	//      sprite,使用的精灵
	//      delay,延迟
	//      speed,速度(未使用)
	public final void setup(int offsetX, int offsetY, int type, Sequencer sprite, int delay, int speed){
		animType = (byte)type;
		this.sprite = sprite;
		frameDelay = (byte)delay;

		// 初始化动画内容
		// 根据不同的动画类型设置不同的序列
		if(animType == 11){
			// Types 11, 16, 17 and 15 each queue a different id with Level.queueRelease during
			// setup.
			Level.queueRelease(36);
			this.sprite.currentSequence = 0;
		}
		else if(animType == 18){
			this.sprite.currentSequence = 1;
		}
		else{
			this.sprite.currentSequence = 0;
		}

		// 设置精灵偏移量
		this.sprite.setOffset(offsetX,offsetY);

		// For types 16, 17 and 15, the raw offset set above is replaced with Draw.toPixels of the
		// arguments; type 16 on stage 5 also adds 2 and 5.
		if(animType == 16){
			Level.queueRelease(33);

			if(Level.stage == 5){
				this.sprite.setOffset(Draw.toPixels(offsetX) + 2,Draw.toPixels(offsetY) + 5);
			}
			else{
				this.sprite.setOffset(Draw.toPixels(offsetX),Draw.toPixels(offsetY));
			}
		}
		if(animType == 17){
			Level.queueRelease(34);

			sprite.setOffset(Draw.toPixels(offsetX),Draw.toPixels(offsetY));
		}
		if(animType == 15){
			Level.queueRelease(35);
			sprite.setOffset(Draw.toPixels(offsetX),Draw.toPixels(offsetY));
		}

		state = 0;
		frameCount = 0;
		ready = true;
	}

	// 更新动画状态
	// 根据当前状态更新动画的帧计数
	public final void update(){
		// These types loop through four states: hold sequence 0 for frameDelay plus 2 ticks, play
		// 1 once, hold 2 for frameDelay/2 plus 2 ticks, play 3 once, and repeat.
		if(animType == 16 || animType == 17 || animType == 15){
			// frameCount is zeroed at every state change, so each state starts its sequence from
			// index 0.
			if(frameCount == 0){
				sprite.resetIndex();
			}
			switch(state){
			case 0:
				sprite.currentSequence = 0;
				if(frameCount++ > frameDelay){
					state = 1;
					frameCount = 0;
				}
				break;
			case 1:
				sprite.currentSequence = 1;
				if(++frameCount > sprite.getSequenceLength(1) - 1){
					state = 2;
					frameCount = 0;
					sprite.currentSequence = 2;
				}
				break;
			case 2:
				sprite.currentSequence = 2;
				if(frameCount++ > frameDelay / 2){
					state = 3;
					frameCount = 0;
					sprite.currentSequence = 3;
				}
				break;
			case 3:
				sprite.currentSequence = 3;
				if(++frameCount > sprite.getSequenceLength(3) - 1){
					state = 0;
					frameCount = 0;
					sprite.currentSequence = 0;
				}
				break;
			default:
				break;
			}
			// On stage 5, type 16 plays sequences 4 to 7 in place of 0 to 3.
			if(animType == 16 && Level.stage == 5){
				sprite.currentSequence += 4;
			}
		}
		sprite.stepFrame();
	}
}
