/*
 * Runs a quiz session: it builds a kana pool from the filter masks, makes two cells per kana, one
 * per direction, and walks a cursor through unsolved cells while counting correct, perfect and
 * wrong answers. Every random choice comes from one Random seeded with the start time. save
 * therefore writes only the seed, the settings, the shuffle count and each cell's mutable bytes,
 * and the stream constructor rebuilds the same cells and order from them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class KanaDeck {
	public static final int DISABLE_CORNERS = 2;
	public static final int DISABLE_WRONG = 8;
	public static final int STATE_SOLVED = 1;
	public static final int DATA_KIND = 2;
	public static final int DATA_FLAGS = 4;
	public static final int DATA_MISSES = 8;
	public static final int DATA_DISABLEDMASK = 16;
	public static final int DATA_SLOT = 32;

	private long seed;
	private Random random;
	private int romajiType;
	private int kanaType;
	private int comboMask;
	private int groupMask;
	private int miscFlags;
	private int cellOptions;
	private KanaCell[] cells;
	private int cursor;
	/**
	 * Counts shuffle calls so the stream constructor can replay them; written as a short.
	 */
	private int shuffleCount;
	public int correct;
	public int perfectCount;
	public int wrong;

	public final int cellCount() {
		return this.cells.length;
	}

	public KanaDeck(int romajiType, int kanaType, int comboMask,
			int groupMask, int miscFlags, int cellOptions) {
		this.seed = System.currentTimeMillis();
		this.random = new Random(this.seed);
		this.romajiType = romajiType;
		this.kanaType = kanaType;
		this.comboMask = comboMask;
		this.groupMask = groupMask;
		this.miscFlags = miscFlags;
		this.cellOptions = cellOptions;
		Kana[] kanaPool = Kana.createKanaList(
				this.kanaType, this.comboMask, this.groupMask, this.miscFlags);
		if (kanaPool != null) {
			// KanaCell shares this Random, so cell construction and later shuffles consume one
			// seeded sequence that the stream constructor repeats.
			KanaCell.configure(this.random, romajiType, kanaPool);
			this.cells = createCells(kanaPool, this.cellOptions);
		}
		shuffleCount = 0;
		correct = 0;
		perfectCount = 0;
		wrong = 0;
		cursor = 0;
	}

	public KanaDeck(DataInputStream dis) {
		try {
			this.seed = dis.readLong();
			this.random = new Random(this.seed);
			this.romajiType = dis.readInt();
			this.kanaType = dis.readInt();
			this.comboMask = dis.readInt();
			this.groupMask = dis.readInt();
			this.miscFlags = dis.readInt();
			this.cellOptions = dis.readInt();
			Kana[] kanaPool = Kana.createKanaList(kanaType, comboMask, groupMask, miscFlags);
			KanaCell.configure(this.random, romajiType, kanaPool);
			this.cells = createCells(kanaPool, this.cellOptions);
			// Cells are rebuilt and shuffles replayed before the per-cell bytes are loaded, so
			// those bytes land on the same cells in the same order as when saved.
			short shuffles = dis.readShort();
			for (int i = 0; i < shuffles; i++)
				this.shuffle();
			for (int n = 0; n < cells.length; n++)
				cells[n].load(dis, (DATA_DISABLEDMASK | DATA_MISSES | DATA_FLAGS));
			correct = dis.readShort();
			perfectCount = dis.readShort();
			wrong = dis.readShort();
			cursor = dis.readShort();
		}
		catch (IOException e) { }
	}

	/**
	 * Field order must match the stream constructor: seed, six ints, shuffle count, each cell's
	 * flags, misses and disabledMask bytes, then four shorts.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeLong(this.seed);
		dos.writeInt(romajiType);
		dos.writeInt(kanaType);
		dos.writeInt(comboMask);
		dos.writeInt(groupMask);
		dos.writeInt(miscFlags);
		dos.writeInt(cellOptions);
		dos.writeShort(shuffleCount);
		for (int i = 0; i < cells.length; i++)
			cells[i].save(dos, (DATA_DISABLEDMASK | DATA_MISSES | DATA_FLAGS));
		dos.writeShort(correct);
		dos.writeShort(perfectCount);
		dos.writeShort(wrong);
		dos.writeShort(cursor);
	}

	/**
	 * Returns null for a pool under 5 kana with DISABLE_CORNERS or under 9 with option bit 4.
	 * Otherwise it makes two cells per kana, the first half of kind 0 and the second of kind 1, so
	 * 46 kana give 92 cells.
	 */
	private static KanaCell[] createCells(Kana[] kanaPool, int cellOptions) {
		int kList = kanaPool.length;
		if (((cellOptions & DISABLE_CORNERS) != 0 && kList < 5)
				|| ((cellOptions & 4) != 0 && kList < 9))
			return null;
		int n = kList * 2;
		KanaCell[] result = new KanaCell[n];
		int i, t;
		for (i = 0; i < n; i++) {
			Kana k;
			if (i < kList) {
				k = kanaPool[i];
				t = 0;
			}
			else {
				k = kanaPool[i - kList];
				t = 1;
			}
			result[i] = new KanaCell(k, t, cellOptions);
		}
		return result;
	}

	public final void shuffle() {
		int cellCount = this.cellCount();
		for (int i = 0; i < cellCount; i++) {
			int j = Math.abs(this.random.nextInt() % cellCount);
			KanaCell temp = this.cells[i];
			this.cells[i] = this.cells[j];
			this.cells[j] = temp;
		}
		shuffleCount++;
	}

	public final boolean hasCells() {
		return cells != null;
	}

	public final KanaCell currentCell() {
		return this.cells[cursor];
	}

	/**
	 * After a correct answer that leaves work, or after any wrong one, the cursor moves to the
	 * next unsolved cell, wrapping to 0; a missed cell comes back later, or at once if it is the
	 * only unsolved one.
	 */
	public final void answer(int ansIndex) {
		if (this.correct == this.cellCount()) return;

		KanaCell currentCell = this.currentCell();
		if (currentCell.isSolved()) return;

		// check answer
		if (currentCell.tryAnswer(ansIndex)) {
			this.correct += 1;
			if (currentCell.misses == 0) this.perfectCount++;
			if (this.correct == this.cellCount()) return;
		}
		else {
			this.wrong++;
		}

		for (;;) {
			cursor = (cursor == cells.length - 1) ? 0 : cursor + 1;
			currentCell = cells[cursor];
			if (!currentCell.isSolved()) break;
		}
	}
}
