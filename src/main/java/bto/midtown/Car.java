/*
 * Holds one car's fixed-point position, velocity, heading (one of 16 steps) and race progress,
 * plus per-heading offset tables built once in the constructor. place sets the position and
 * heading and then calls updateDirection, which combines the table entries for the current heading
 * into the corner offset forwardX/forwardY that collision code reads.
 */
package bto.midtown;

public class Car
{

    public int carLength;
    public int carWidth;
    public int imageIndex;
    public int x;
    public int y;
    public int angle;
    public int velocityX;
    public int velocityY;
    public int forwardX;
    public int forwardY;
    protected int angleFixed;
    public int progress;
    public int nextCheckpoint;
    public int lastLineNode;
    public boolean lastLineSide;
    public int index;
    public int type;
    /**
     * Indexed by heading 0 to 15. Each entry is half the length or width times a DirectionTable
     * entry, shifted right by 8, so the table values act as fractions of 256. The width tables
     * take the opposite table from the length tables.
     */
    public final int cosHalfLength[] = new int[16];
    public final int sinHalfLength[] = new int[16];
    public final int cosHalfWidth[] = new int[16];
    public final int sinHalfWidth[] = new int[16];

    public Car()
    {
        carWidth = 0xa0000;
        carLength = 0x100000;
        for(int i = 0; i < 16; i++)
        {
            cosHalfLength[i] = (carLength / 2 * bto.sh.DirectionTable.cosTable[i]) >> 8;
            sinHalfLength[i] = -(carLength / 2 * bto.sh.DirectionTable.sinTable[i] >> 8);
            cosHalfWidth[i] = (carWidth / 2 * bto.sh.DirectionTable.sinTable[i]) >> 8;
            sinHalfWidth[i] = (carWidth / 2 * bto.sh.DirectionTable.cosTable[i]) >> 8;
        }

    }

    public final void updateDirection()
    {
        // Each quarter of the 16 headings combines the length and width offsets with its own
        // signs. An angle outside 0 to 15 indexes past the tables and throws.
        if(angle < 4)
        {
            forwardX = cosHalfLength[angle] + cosHalfWidth[angle];
            forwardY = -sinHalfLength[angle] + sinHalfWidth[angle];
            return;
        }
        if(angle < 8)
        {
            forwardX = -cosHalfLength[angle] + cosHalfWidth[angle];
            forwardY = -sinHalfLength[angle] - sinHalfWidth[angle];
            return;
        }
        if(angle < 12)
        {
            forwardX = -cosHalfLength[angle] - cosHalfWidth[angle];
            forwardY = sinHalfLength[angle] - sinHalfWidth[angle];
            return;
        } else
        {
            forwardX = cosHalfLength[angle] - cosHalfWidth[angle];
            forwardY = sinHalfLength[angle] + sinHalfWidth[angle];
            return;
        }
    }

    public void place(int x, int y, int angle)
    {
        this.x = x;
        this.y = y;
        this.angle = angle;
        angleFixed = angle << 16;
        updateDirection();
        velocityX = 0;
        velocityY = 0;
    }

    public void setVelocity(int velocityX, int velocityY)
    {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }
}
