/**
 * Holds a point as three long coordinates; the two-argument constructor sets x to 0 and marks it
 * two-dimensional, and getOriginX returns z and getOriginY returns y, each cast to int.
 */
public abstract class BasePoint3 
{
	public long z;
	public long y;
	public long x;
	public boolean twoDimensional;

	public BasePoint3(long z, long y, long x)
	{
		this(z, y);

			this.x = x;
			twoDimensional = false;
	}

	public BasePoint3(long z, long y)
	{
			this.z = z;
			this.y = y;

			x = 0;
			twoDimensional = true;
	}

    public final int getOriginX()
    {
    	return (int)z;
    }

    public final int getOriginY()
    {
    	return (int)y;
    }
}
