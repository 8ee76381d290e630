package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Named bit fields over a register block of the MuDaq board. Bit n of the block is bit n%8 of
 * byte n/8.
 */
public class RegisterMap {
	/**
	 * width bits from bit offset, read as lower-case hex zero-padded to the width.
	 */
	public static class Field {
		private final int offset,width;

		Field(int offset,int width) {
			this.offset=offset;
			this.width=width;
		}

		public String get(BitSet bits) {
			long value=0;
			for (int i=width-1;i>=0;i--)
				value=(value<<1)|(bits.get(offset+i)?1:0);
			return String.format("%0"+(width+3)/4+"x",value);
		}

		void set(BitSet bits,long value) {
			for (int i=0;i<width;i++)
				bits.set(offset+i,((value>>i)&1)==1);
		}
	}

	private final int baseAddress,size;
	private final HashMap<String,Field> fields=new HashMap<>();
	private BitSet bits=new BitSet();

	/*
	 * size is the block length in bytes.
	 */
	public RegisterMap(int baseAddress,int size) {
		this.baseAddress=baseAddress;
		this.size=size;
	}

	void add(String name,int offset,int width) {
		fields.put(name,new Field(offset,width));
	}

	Field field(String name) {
		Field field=fields.get(name);
		if (field==null)
			throw new IllegalArgumentException("RegisterMap: no field "+name);
		return field;
	}

	public String get(String name) {
		return field(name).get(bits);
	}

	void set(String name,long value) {
		field(name).set(bits,value);
	}

	/*
	 * Set a field, then write the whole map.
	 */
	public void put(String name,String hex,MuDaqIo io) throws IOException {
		set(name,Long.parseLong(hex,16));
		io.put(baseAddress,0,toByteArray(4));
	}

	public void put(String name,boolean on,MuDaqIo io) throws IOException {
		put(name,on?"1":"0",io);
	}

	/*
	 * Read the whole block from the board.
	 */
	public void cache(MuDaqIo io) throws IOException {
		byte[] block=new byte[size];
		io.get(baseAddress,0,block);
		bits=BitSet.valueOf(block);
	}

	public int getBaseAddress() {
		return baseAddress;
	}

	/*
	 * The block padded to whole words.
	 */
	public byte[] toByteArray(int wordBytes) {
		return Arrays.copyOf(bits.toByteArray(),(size+wordBytes-1)/wordBytes*wordBytes);
	}
}
