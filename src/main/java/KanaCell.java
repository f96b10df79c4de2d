/*
 * Holds one 3x3 quiz question: the center slot 4 shows a kana or its romaji, and one random outer
 * slot shows the other form as the answer. The remaining enabled outer slots get distinct
 * distractors drawn from the shared pool. Construction draws from the static state set by
 * configure, and tryAnswer records solving and misses. save and load move selected byte fields,
 * while the readings exist only through construction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class KanaCell {
	private static Random random;
	private static int romajiType;
	private static Kana[] kanaPool;

	/**
	 * Shared by every cell and must run before any cell is built, since populate draws from this
	 * random, romaji type and pool.
	 */
	public static void configure(Random random, int romajiType, Kana[] kanaPool) {
		KanaCell.random = random;
		KanaCell.romajiType = romajiType;
		KanaCell.kanaPool = kanaPool;
	}

	private Kana kana;
	public byte kind;
	/**
	 * Holds both the options passed in, such as KanaDeck.DISABLE_CORNERS and DISABLE_WRONG, and
	 * the STATE_SOLVED bit.
	 */
	private byte flags;
	public byte misses = 0;
	/**
	 * Bit i stands for outer slot i, with slots 5 to 8 shifted down to bits 4 to 7 because the
	 * center slot 4 has no bit.
	 */
	private byte disabledMask = 0x00;
	private String[] readings = new String[9];
	public byte slot = -1;

	public KanaCell(Kana kana, int displayType, int options) {
		populate(kana, displayType, options);
	}

	private void populate(Kana kana, int displayType, int options) {
		this.kana = kana;
		this.kind = (byte) displayType;
		this.flags = (byte) options;
		for (;;) {
			// nextInt() % 9 lies in -8..8, so its absolute value is 0..8; the center and disabled
			// corners are drawn again.
			this.slot = (byte) (Math.abs(random.nextInt() % 9));
			if (this.slot != 4 && this.isSlotEnabled(this.slot)) break;
		}
		Kana[] rk = new Kana[9];
		rk[4] = this.kana;
		rk[this.slot] = this.kana;
		// Kind 0 shows the kana in the center and offers romaji; kind 1 does the reverse.
		switch (this.kind) {
			case 0: {
				this.readings[4] = this.kana.reading;
				this.readings[this.slot] = this.kana.toRomaji(romajiType);
			} break;
			case 1: {
				this.readings[4] = this.kana.toRomaji(romajiType);
				this.readings[this.slot] = this.kana.reading;
			} break;
		}
		for (int n = 0; n < 9; n++) {
			if (!this.isSlotEnabled(n)) {
				this.setEnabled(n, false);
				continue;
			}
			if (n == 4 || n == this.slot)
				continue;
			boolean discard;
			// A distractor must be a different kana object and must not repeat any reading already
			// placed, so this retries until the pool yields one; the pool needs enough kana with
			// distinct readings to fill every enabled slot.
			for (;;) {
				rk[n] = randomKana();
				if (this.kana == rk[n]) continue;
				switch (this.kind) {
					case 0: this.readings[n] = rk[n].toRomaji(romajiType); break;
					case 1: this.readings[n] = rk[n].reading; break;
				}
				discard = this.readings[n].compareTo(this.readings[this.slot]) == 0;
				if (discard) continue;
				// In kind 1 the slots show kana, so two kana sharing a romaji are also refused:
				// with style 0, ぢ is refused next to じ since both give "zi".
				for (int other = 0; other < 9; other++) {
					if (other == n) continue;
					if (this.readings[other] != null) {
						if (this.readings[other].compareTo(this.readings[n]) == 0) {
							discard = true;
							break;
						}
						else if (this.kind == 1 && other != 4
								&& rk[other].toRomaji(romajiType).compareTo(rk[n].toRomaji(romajiType)) == 0) {
							discard = true;
							break;
						}
					}
				}
				if (!discard) {
					break;
				}
			}
		}
	}

	public final String getCenterReading() {
		return this.kana.reading;
	}

	public final String getReading(int slot) {
		return this.readings[slot];
	}

	public final boolean isSlotEnabled(int i) {
		if ((flags & KanaDeck.DISABLE_CORNERS) != 0
				&& (i == 0 || i == 2 || i == 6 || i == 8))
			return false;
		return true;
	}

	private void setEnabled(int i, boolean enabled) {
		if (i == 4) return;
		if (i > 4) i--;
		if (enabled)
			this.disabledMask = (byte) (this.disabledMask & ~(1 << i));
		else
			this.disabledMask = (byte) (this.disabledMask | (1 << i));
	}

	public final boolean isEnabled(int n) {
		if (n == 4) return false;
		if (n > 4) n--;
		if ((this.disabledMask & (1 << n)) != 0)
			return false;
		return true;
	}

	/**
	 * A wrong pick counts a miss and, under DISABLE_WRONG, turns that slot off; a correct pick
	 * leaves misses unchanged.
	 */
	public final boolean tryAnswer(int selection) {
		if (selection == this.slot) {
			this.flags |= KanaDeck.STATE_SOLVED;
			return true;
		}
		if ((flags & KanaDeck.DISABLE_WRONG) != 0)
			this.setEnabled(selection, false);
		this.misses++;
		return false;
	}

	public final boolean isSolved() {
		return (flags & KanaDeck.STATE_SOLVED) != 0;
	}

	private static Kana randomKana() {
		int i = Math.abs(random.nextInt() % kanaPool.length);
		return kanaPool[i];
	}

	/**
	 * Writes only the fields named in dataFlags, in the order kind, flags, misses, disabledMask,
	 * slot; load must be given the same dataFlags to read them back.
	 */
	public final void save(DataOutputStream dos, int dataFlags) throws IOException {
		if ((dataFlags & KanaDeck.DATA_KIND) != 0)
			dos.writeByte(this.kind);
		if ((dataFlags & KanaDeck.DATA_FLAGS) != 0)
			dos.writeByte(this.flags);
		if ((dataFlags & KanaDeck.DATA_MISSES) != 0)
			dos.writeByte(this.misses);
		if ((dataFlags & KanaDeck.DATA_DISABLEDMASK) != 0)
			dos.writeByte(this.disabledMask);
		if ((dataFlags & KanaDeck.DATA_SLOT) != 0)
			dos.writeByte(this.slot);
	}

	public final void load(DataInputStream dis, int dataFlags) throws IOException {
		if ((dataFlags & KanaDeck.DATA_KIND) != 0)
			this.kind = dis.readByte();
		if ((dataFlags & KanaDeck.DATA_FLAGS) != 0)
			this.flags = dis.readByte();
		if ((dataFlags & KanaDeck.DATA_MISSES) != 0)
			this.misses = dis.readByte();
		if ((dataFlags & KanaDeck.DATA_DISABLEDMASK) != 0)
			this.disabledMask = dis.readByte();
		if ((dataFlags & KanaDeck.DATA_SLOT) != 0)
			this.slot = dis.readByte();
	}
}
