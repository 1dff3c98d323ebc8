/*
 * Runs the game as a MIDlet and keeps its progress in one record of the record store named by
 * storeName. The constructor makes sure the store exists, then loadStore allocates the Game's
 * player and record arrays and fills them from the record or with defaults, all before the Game
 * canvas is shown. save rewrites the store as a single record, and load reads it back into the
 * existing arrays. Both use the same field order, so a change to one must be mirrored in the other
 * and in loadStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class TFATF extends MIDlet
{
	private Game state;
	private RecordStore store;
	private Display display;
	private String storeName;

	public TFATF ()
	{
		storeName = "SAVE";
		display = Display.getDisplay (this);
		state = new Game (this);
		// ensureStore runs first so the store normally exists when loadStore checks for it. A new
		// store has no records and so gets default values.
		state.storeReady = ensureStore();
		// loaded is true only when some player progress byte differs from -1, not merely when a
		// record exists.
		state.loaded = loadStore (storeName);
		display.setCurrent (state);
	}

	public void startApp ()
	{
		state.start();
	}

	public void pauseApp ()
	{
		state.stop();
	}

	public void destroyApp (boolean x)
	{
		state.stop();
		notifyDestroyed();
	}

	public boolean save()
	{
		try
		{
			store = RecordStore.openRecordStore (storeName, true);

			// Existing records are deleted so that the store holds exactly one record after
			// addRecord. A failure here is only printed, and writing continues.
			try {
				RecordEnumeration list = store.enumerateRecords (null, null, false);
				while (list.hasNextElement()) {
					int index = list.nextRecordId();
					store.deleteRecord (index);
				}
			} catch (Exception ex) { ex.printStackTrace(); }

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream (bytes);
			// saveGears runs before any field is written, and its counterpart loadGears runs in
			// load after the player block is read.
			state.saveGears();
			out.writeBoolean (state.reverseSteering);
			out.writeBoolean (state.musicOn);
			// Layout: two booleans come first. Each of 3 players then has a UTF name, an int of
			// money, a progress byte, 5 stat bytes and 12 place bytes. Each of 12 tracks ends with
			// two long/UTF value-name pairs.
			for (byte p=0; p<3; p++) {
				out.writeUTF (state.playerNames[p]);
				out.writeInt (state.money[p]);
				out.writeByte (state.levelProgress[p]);
				for (int i=0; i<5; i++) out.writeByte (state.playerStats[p][i]);
				for (int i=0; i<12; i++) out.writeByte (state.trackPlaces[p][i]);
			}
			for (byte c=0; c<12; c++) {
				out.writeLong (state.recordValues[c][0]);
				out.writeUTF (state.recordNames[c][0]);
				out.writeLong (state.recordValues[c][1]);
				out.writeUTF (state.recordNames[c][1]);
			}

			byte[] array = bytes.toByteArray();
			store.addRecord (array, 0, array.length);

			store.closeRecordStore();
			bytes.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			try { store.closeRecordStore(); } catch (Exception e) {}
			return false;
		}
		return true;
	}

	public boolean load (int i)
	{
		try
		{
			System.gc();
			// The store is opened without create, so a missing store throws and ends in the outer
			// catch with false.
			store = RecordStore.openRecordStore (storeName, false);
			boolean exist = false;

			try { if (store.getNumRecords() > 0) exist = true; }
			catch (Exception ex) { ex.printStackTrace(); }
			if (!exist) {
				store.closeRecordStore();
				return false;
			}
			
			try {
				RecordEnumeration list = store.enumerateRecords (null, null, false);
				int index = list.nextRecordId();
				byte[] array = store.getRecord (index);

				ByteArrayInputStream bytes = new ByteArrayInputStream (array);
				DataInputStream in = new DataInputStream (bytes);
				state.reverseSteering = in.readBoolean();
				state.musicOn = in.readBoolean();
				// Values go into arrays already held by state, which loadStore allocates.
				for (byte p=0; p<3; p++) {
					state.playerNames[p] = in.readUTF();
					state.money[p] = in.readInt();
					state.levelProgress[p] = in.readByte();
					for (int j=0; j<5; j++) state.playerStats[p][j] = in.readByte();
					for (int j=0; j<12; j++) state.trackPlaces[p][j] = in.readByte();
				}
				state.loadGears();
				for (byte c=0; c<12; c++) {
					state.recordValues[c][0] = in.readLong();
					state.recordNames[c][0] = in.readUTF();
					state.recordValues[c][1] = in.readLong();
					state.recordNames[c][1] = in.readUTF();
				}
				bytes.close();

				store.closeRecordStore();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				store.closeRecordStore();
				return false;
			}
		}
		catch (Exception ex) { ex.printStackTrace(); return false; }
		return true;
	}
	
	public boolean loadStore (String id)
	{
		boolean world = false;
		RecordStore store = null;
		try
		{
			// hasStore is checked first so that opening without create does not throw for a
			// missing store. Returning false here leaves the state arrays unallocated.
			if (!hasStore (id)) return false;
			store = RecordStore.openRecordStore (id, false);
			RecordEnumeration list = store.enumerateRecords (null, null, false);
			boolean exist = false;

			if (store.getNumRecords() > 0) exist = true;
			// The arrays are allocated afresh whether or not a record exists, with fixed sizes of
			// 3 players, 5 stats, 12 tracks and 2 record slots per track.
			state.playerNames = new String[3];
			state.money = new int[3];
			state.levelProgress = new byte[3];
			state.trackPlaces = new byte[3][12];
			state.playerStats = new byte[3][5];
			state.recordValues = new long[12][2];
			state.recordNames = new String[12][2];
			if (exist)
			{
				int j;
				int index = list.nextRecordId();
				byte[] array = store.getRecord (index);

				ByteArrayInputStream bytes = new ByteArrayInputStream (array);
				DataInputStream in = new DataInputStream (bytes);
				state.reverseSteering = in.readBoolean();
				state.musicOn = in.readBoolean();
				for (byte p=0; p<3; p++) {
					state.playerNames[p] = in.readUTF();
					state.money[p] = in.readInt();
					state.levelProgress[p] = in.readByte();
					for (j=0; j<5; j++) state.playerStats[p][j] = in.readByte();
					for (j=0; j<12; j++) {
						state.trackPlaces[p][j] = in.readByte();
						// -1 is the value the defaults below use, so world becomes true only once
						// some player has a different value on some track.
						if (state.trackPlaces[p][j] != -1) world = true;
					}
				}
				for (byte c=0; c<12; c++) {
					state.recordValues[c][0] = in.readLong();
					state.recordNames[c][0] = in.readUTF();
					state.recordValues[c][1] = in.readLong();
					state.recordNames[c][1] = in.readUTF();
				}
				bytes.close();
			}
			else
			{
				int j;
				// Defaults: music on, all counters 0, every name and record holder set to
				// texts[0], and every track place set to -1. reverseSteering keeps whatever state
				// already holds.
				state.musicOn = true;
				for (byte p=0; p<3; p++) {
					state.playerNames[p] = state.texts[0];
					state.money[p] = 0;
					state.levelProgress[p] = 0;
					for (j=0; j<5; j++) state.playerStats[p][j] = 0;
					for (j=0; j<12; j++) state.trackPlaces[p][j] = -1;
				}
				for (byte c=0; c<12; c++) {
					state.recordValues[c][0] = 0;
					state.recordNames[c][0] = state.texts[0];
					state.recordValues[c][1] = 0;
					state.recordNames[c][1] = state.texts[0];
				}
			}

			store.closeRecordStore();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			try { store.closeRecordStore(); } catch (Exception e) {}
			return false;
		}
		return world;
	}
	
	public boolean hasStore (String id)
	{
		try {
			String[] list = RecordStore.listRecordStores();
			// A null list means there are no record stores. Exceptions are printed and also give
			// false.
			if (list == null) return false;
			for (int i = 0; i < list.length; i++) {
				if (id.equals (list[i])) return true;
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
		return false;
	}
	
	public boolean ensureStore()
	{
		try {
			// Opening with create set to true makes an empty store if none exists, and it is
			// closed at once.
			RecordStore rs = RecordStore.openRecordStore (storeName, true);
			rs.closeRecordStore();
		} catch (Exception ex) { ex.printStackTrace(); return false; }
		return true;
	}
}
