package cbsw.lhcb.pdmdb;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HexFormat;

/**
 * The SCA of the PDMDB, its registers in a block of the MuDaq board: channel enables, chip id,
 * SPI slave selects, 4 DACs, 32 GPIO levels and directions, 32 ADC current sources, 32 ADC
 * readings of two bytes, and the SPI data.
 */
public class ScaDepp {
	static final int ADDRESS=0x40,ENABLE=0,CHIP_ID=4,SPI_SS=8,DAC=12,GPIO=16,GPIO_DIRECTION=20,CURRENT_SOURCE=24,ADC=32,SPI_DATA=0x100;
	public static ScaDepp staticThis;
	private MuDaqIo io;
	byte[] txBuffer,rxBuffer;

	public ScaDepp(MuDaqIo io) {
		this.io=io;
		staticThis=this;
	}

	/*
	 * Enable all channels and return the chip id.
	 */
	public String configure() {
		put(ENABLE,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF);
		return HexFormat.of().formatHex(get(CHIP_ID,3));
	}

	public void setSpiSs(int ss) {
		put(SPI_SS,(byte)ss);
	}

	public void setDac(int channel,byte value) {
		put(DAC+channel,value);
	}

	public void setGpio(int pin,int state) {
		setBit(GPIO,pin,state);
	}

	public void setGpioDirection(int pin,int direction) {
		setBit(GPIO_DIRECTION,pin,direction);
	}

	/*
	 * Set pins given as "pin:state".
	 */
	public void gpioControl(String[] pins) {
		for (String pin:pins) {
			String[] spec=pin.split(":");
			setGpio(Integer.decode(spec[0]),Integer.decode(spec[1]));
		}
	}

	public BitSet getGpioState() {
		return BitSet.valueOf(get(GPIO,4));
	}

	public void setAdcCurrentSource(int channel,int value) {
		setBit(CURRENT_SOURCE,channel,value);
	}

	public int getAdc(int channel) {
		return ByteBuffer.wrap(get(ADC+2*channel,2)).getShort()&0xFFFF;
	}

	public void allocateTxRxBuffers(int size) {
		txBuffer=new byte[size];
		rxBuffer=new byte[size];
	}

	/*
	 * Send the SPI tx buffer from start on, and read what comes back into the rx buffer.
	 */
	public void putBytes(int start,boolean readBack) {
		put(SPI_DATA+start,Arrays.copyOfRange(txBuffer,start,txBuffer.length));
		if (readBack)
			System.arraycopy(get(SPI_DATA+start,txBuffer.length-start),0,rxBuffer,start,txBuffer.length-start);
	}

	private void setBit(int offset,int bit,int value) {
		BitSet bits=BitSet.valueOf(get(offset,4));
		bits.set(bit,value!=0);
		put(offset,Arrays.copyOf(bits.toByteArray(),4));
	}

	private void put(int offset,byte... data) {
		try {
			io.put(ADDRESS,offset,data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private byte[] get(int offset,int length) {
		byte[] data=new byte[length];
		try {
			io.get(ADDRESS,offset,data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return data;
	}
}
