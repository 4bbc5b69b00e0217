/*
 * Loads a set of animation tables from a classpath resource and plays them back. sourceRects hold
 * image regions. frameBounds and cellParts describe each frame and the pieces drawn for it.
 * sequences list the frame entries of each sequence. Callers set currentSequence, or call
 * setSequence or stepFrame, to advance sequenceIndex once per update, and tick draws the current
 * frame's parts at offsetX and offsetY, then moves boundary onto the frame's bounds. loadResource
 * or copyFrom must run before tick, stepFrame or the boundary methods, because those index the
 * tables directly.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// 序列器类
// 用于控制角色的动画播放和状态切换
public class Sequencer {

	public int imageId;
	public short[][] sourceRects = null;
	public byte[][] frameBounds = null;
	public byte[][][] cellParts = null;
	public byte[][] sequenceFrames = null;
	public byte[][][] sequences = null;
	public int sequenceIndex = 0;
	private int previousSequence = 0;
	public int currentSequence = 0;
	public int offsetX,offsetY;
	public Box boundary;// 边界
	public boolean active = true;// 是否激活
	private byte delayTimer;// 延迟计时器
	public boolean needsDraw = true;// 是否需要绘制
	private short playSpeed;// 播放速度

	// 构造函数,初始化序列器
	// 参数:active,是否激活
	public Sequencer(boolean active, int imageId, int playSpeed){
		this.active = active;
		this.imageId = imageId;
		// A value of -1 means no countdown is running; setDelay starts one, and tick turns active
		// off once it runs out.
		delayTimer = -1;
		this.playSpeed = (short) playSpeed;
	}

	// 从另一个序列器复制数据
	// 参数:source,源序列器
	public final void copyFrom(Sequencer source){
		imageId = source.imageId;
		// Assigns the source's array references, so both sequencers read the same tables; the
		// playback index, offsets and delay are not taken over.
		sourceRects = source.sourceRects;
		frameBounds = source.frameBounds;
		cellParts = source.cellParts;
		sequences = source.sequences;
		sequenceFrames = source.sequenceFrames;
		try{
			makeBoundary();
		}catch(RuntimeException ex){
			ex.printStackTrace();
		}
	}

	// 从资源文件加载动画数据
	// 参数:resourceName,资源文件名
	// 返回:是否加载成功
	public final boolean loadResource(String resourceName){
		reset();
		DataInputStream dis;
		// With the leading slash, getResourceAsStream looks the name up from the classpath root
		// rather than from a package.
		String resourcePath = "/" + resourceName;
		Class cls = "a".getClass();
		InputStream res = cls.getResourceAsStream(resourcePath);
		dis = new DataInputStream(res);
		byte[] header = new byte[] {'J','C','A','N','I'};
		byte[] version = new byte[] {'0','1','1'};
		byte[] headerBuffer = new byte[8];
		try{
			// Of these eight bytes, the first five must equal header and the next three must equal
			// version; otherwise the method returns false with the tables already cleared by
			// reset.
			dis.readFully(headerBuffer);
			for(int i=0;i<header.length;i++){
				if(header[i] != headerBuffer[i]){
					return false;	
				}
			}
			for(int i=0;i<version.length;i++){
				if(version[i] != headerBuffer[i+5]){
					return false;	
				}
			}
			// The string that follows the header is read and discarded.
			dis.readUTF();

			// 读取source rectangles
			sourceRects = new short[dis.read()][4];
			// Each table count is one unsigned byte from read(), so there are at most 255 entries;
			// at end of stream read() gives -1, and the negative array size throws into the catch
			// below, which returns false.
			for(int sr=0;sr<sourceRects.length;sr++){
				sourceRects[sr][0] = dis.readShort();
				sourceRects[sr][1] = dis.readShort();
				sourceRects[sr][2] = dis.readShort();
				sourceRects[sr][3] = dis.readShort();
			}

			// 读取frame bounds
			frameBounds = new byte[dis.read()][8];
			cellParts = new byte[frameBounds.length][][];

			// Per frame there are eight bound bytes, of which bytes 0 to 3 serve as left, top,
			// right and bottom for the boundary, followed by a count and that many four-byte cell
			// parts.
			for(int ft=0;ft<frameBounds.length;ft++){
				frameBounds[ft][0] = dis.readByte();
            	frameBounds[ft][1] = dis.readByte();
            	frameBounds[ft][2] = dis.readByte();
            	frameBounds[ft][3] = dis.readByte();
            	frameBounds[ft][4] = dis.readByte();
            	frameBounds[ft][5] = dis.readByte();
            	frameBounds[ft][6] = dis.readByte();
            	frameBounds[ft][7] = dis.readByte();

				cellParts[ft] = new byte[dis.read()][4];
				for(int cPart=0;cPart<cellParts[ft].length;cPart++){
            		cellParts[ft][cPart][0] = dis.readByte();
            		cellParts[ft][cPart][1] = dis.readByte();
            		cellParts[ft][cPart][2] = dis.readByte();
            		// The fourth byte of each part is remapped through decodeFlag before it is
            		// stored.
            		cellParts[ft][cPart][3] = decodeFlag(dis.readByte());
				}
			}

			// 读取sequence frames
			sequenceFrames = new byte[dis.read()][4];
			sequences = new byte[sequenceFrames.length][][];

			for(int sequence=0;sequence<sequenceFrames.length;sequence++){
				sequenceFrames[sequence][0] = dis.readByte();
				sequenceFrames[sequence][1] = dis.readByte();
				sequenceFrames[sequence][2] = dis.readByte();
				sequenceFrames[sequence][3] = dis.readByte();

				// Each sequence entry is two bytes, and only the first one goes through
				// Draw.toFrame to pick the frame.
				sequences[sequence] = new byte[dis.read()][2];
				for(int entry=0;entry<sequences[sequence].length;entry++){
					sequences[sequence][entry][0] = dis.readByte();
					sequences[sequence][entry][1] = dis.readByte();
				}
			}	
		}catch(Exception e){
			// A missing or truncated resource leaves no tables, as a wrong header does.
			e.printStackTrace();
			reset();
			return false;
		}finally{
			try{
				dis.close();
			}catch(Exception e){
			}
		}
		// Reached only after a full read, so a boundary exists before tick calls moveBoundary.
		makeBoundary();
		System.out.println("载入"+resourceName);
		return true;
	}

	// 更新边界
	// 根据当前序列和索引计算角色的边界
	private void makeBoundary(){
		int x = -100;
		if(sequences == null){
			x = 100;
		}
		int frame = Draw.toFrame(sequences[currentSequence][sequenceIndex][0]);
		int width = frameBounds[frame][2]-frameBounds[frame][0];
		int height = frameBounds[frame][3]-frameBounds[frame][1];
		// The box gets the current frame's size here, and moveBoundary moves it to the sprite offset.
		boundary = new Box(x,-100,width,height);
	}

	// 更新边界位置
	// 根据当前序列、索引和偏移量设置角色的边界
	private void moveBoundary(){
		// When the lookup fails, the catch prints the sequence and the table size, and boundary
		// keeps its previous bounds.
		int frame = Draw.toFrame(sequences[currentSequence][sequenceIndex][0]);
		// 处理array访问越界错误
		try {
			int x = offsetX + frameBounds[frame][0];
			int y = offsetY + frameBounds[frame][1];
			int width = frameBounds[frame][2] - frameBounds[frame][0];
			int height = frameBounds[frame][3] - frameBounds[frame][1];
			boundary.setBounds(x,y,width,height);
		} catch (RuntimeException e) {
			System.out.println(" " + currentSequence + " " + frameBounds.length);
		}
	}

	// 重置序列器
	public final void reset(){
		sequenceIndex = 0;
		previousSequence = 0;
		currentSequence = 0;
		if(sourceRects != null){
			sourceRects = null;
		}
		if(frameBounds != null){
			frameBounds = null;
		}
		if(cellParts != null){
			for(int i=0;i<cellParts.length;i++){
				cellParts[i] = null;
			}
			cellParts = null;
		}
		if(sequenceFrames != null){
			sequenceFrames = null;
		}
		if(sequences != null){
			for(int i=0;i<sequences.length;i++){
				sequences[i] = null;
			}
			sequences = null;
		}
	}

	// 获取下一个序列索引
	// 参数:sequence,序列索引
	//      index,当前索引
	// 返回:下一个序列索引
	public final int nextIndex(int sequence, int index){
		// Wraps to 0 after the last entry, so with length 3 the index runs 0, 1, 2, 0.
		if(index < sequences[sequence].length - 1){
			index++;
		}
		else{
			index = 0;
		}
		return index;
	}

	// 检查当前序列是否接近结束
	// 参数:sequence,序列索引
	// 返回:是否接近结束
	public final boolean isNearEnd(int sequence){
		// Compares the live sequenceIndex against the length of the given sequence and is true
		// only at its second-to-last entry.
		if(sequenceIndex == sequences[sequence].length - 2){
			return true;
		}
		return false;
	}

	// 检查当前序列是否结束
	// 返回:是否结束
	public final boolean isAtEnd(){
		if(sequenceIndex == sequences[currentSequence].length - 1){
			return true;
		}
		return false;
	}

	// 核心更新函数
	// 每帧更新角色的动画和边界
	public final void tick(){
		int rect;

		// After setDelay(3), tick draws three more times while the timer counts down to 0, and the
		// next tick turns active off and returns; no code in this class sets active back to true.
		if(delayTimer != -1){
			if(delayTimer > 0){
				delayTimer--;
			}
			else{
				active = false;
			}
		}
		if(!active){
			return;
		}
		else{

			// 核心代码：根据序列和索引绘制角色
			if(needsDraw){
				// Restarts an index that is past the end, which can happen when currentSequence
				// was switched straight to a shorter sequence.
				if(sequenceIndex > sequences[currentSequence].length - 1){
					sequenceIndex = 0;
				}
				int frame = Draw.toFrame(sequences[currentSequence][sequenceIndex][0]);
				for(int i=0;i<cellParts[frame].length;i++){
					rect = cellParts[frame][i][0];								
					// Each part draws sourceRects[part[0]] at the offset plus part[1] and part[2],
					// with the decoded flag and playSpeed.
					Draw.drawSprite(imageId,cellParts[frame][i][1] + offsetX,cellParts[frame][i][2] + offsetY,sourceRects[rect],20,cellParts[frame][i][3],playSpeed);
				}
			}
		}
		// Runs even when needsDraw is false, so the boundary still follows the offset; an inactive
		// sequencer returns before this and keeps its last bounds.
		moveBoundary();
	}

	// 推进当前序列的帧(参数未使用)
	// 参数：offsetX,x轴偏移量
	//       offsetY,y轴偏移量
	public final void step(int offsetX, int offsetY){
		// The sequence is unchanged, so this only advances sequenceIndex by one, with wrap.
		setSequence(currentSequence);
	}

	// 推进当前序列的帧
	public final void stepFrame(){
		step(0,0);
	}

	// 设置序列
	// 参数：sequence,要设置的序列索引
	public final void setSequence(int sequence){
		previousSequence = currentSequence;		
		currentSequence = sequence;
		// A new sequence restarts at 0 and then advances once, so the first index shown is 1, or 0
		// for a one-entry sequence.
		if(previousSequence != currentSequence){
			resetIndex();
		}
		sequenceIndex = nextIndex(sequence,sequenceIndex);
	}

	// 设置动画的偏移量
	// 参数：x,x轴偏移量
	//       y,y轴偏移量
	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	// 设置动画的播放速度
	// 参数：speed，播放速度
	public final void setSpeed(int speed){
		playSpeed = (short)speed;
	}

	// 重置序列索引
	public final void resetIndex(){
		sequenceIndex = 0;
	}

	// 设置序列索引
	// 参数：i,索引值
	public final void setIndex(int i){
		// Wraps by the sequence length, so length 4 gives 0, 1, 2, 3, 0.
		sequenceIndex = i % sequences[currentSequence].length;
	}

	// 获取序列长度
	// 参数：sequence,序列索引
	// 返回序列长度
	public final int getSequenceLength(int sequence){
		return sequences[sequence].length;
	}

	// 设置延迟时间
	// 参数：delay,要设置的延迟时间，单位为帧
	public final void setDelay(int delay){
		delayTimer = (byte)delay;
	}

	// 解码标志
	// 参数：x,要解码的标志
	// 返回解码后的标志
	private static byte decodeFlag(byte x){
		// Maps 2, 4 and 6 to 3, 1 and 2, and 0 or any other value to 0.
		switch(x){
		case 0:
			return 0;
		case 2:
			return 3;
		case 4:
			return 1;
		case 6:
			return 2;
		}
		return 0;
	}	
}
