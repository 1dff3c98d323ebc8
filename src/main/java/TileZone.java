/**
 * Stores a zone whose tile origin is kept in pixels (times 8). typeAt returns types 50-54 as they
 * are, -1 for 60 or below 50, and 55 for other types above 54. For 68 it returns a lookupTable
 * entry chosen by the point's 8-pixel cell.
 */
public class TileZone {
	public int originX, originY;
	public byte widthInTiles,heightInTiles;
	public byte type,active,trigger,level;

	public static byte lookupTable[][] = {{10,10,10},{10,10,10},{10,10,10}};
	
	public TileZone(byte x,byte y, byte wInTiles, byte hInTiles, byte zoneType, byte zoneTrigger, byte zoneLevel){
		originX = x<<3;
		originY = y<<3;
		widthInTiles = wInTiles;
		heightInTiles = hInTiles;
		type = zoneType;
		trigger = zoneTrigger;
		level = zoneLevel;
	}

	public byte typeAt(int posX, int posY) {
		if(type==50) return 50;
		if(type==51) return 51;
		if(type==68) return lookupTable[(posY-originY)>>3][(posX-originX)>>3];
		if(type==52) return 52;
		if(type==53) return 53;
		if(type==54) return 54;
		if(type==60) return -1;
		if(type>54) return 55;
		return -1;
	}
}
