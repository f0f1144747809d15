public abstract class BasePoint3 
{
	public long originY;
	public long originZ;
	public long depth;
	public boolean twoDimensional;

	public BasePoint3(long y, long z, long depth)
	{
		this(y, z);

			// The flag is cleared after delegating, because the two-argument constructor sets it
			// true.
			this.depth = depth;
			twoDimensional = false;
	}

	public BasePoint3(long y, long z)
	{
			originY = y;
			originZ = z;

			depth = 0;
			twoDimensional = true;
	}

    public final int getOriginX()
    {
    	// The cast truncates values outside the int range.
    	return (int)originY;
    }

    public final int getOriginY()
    {
    	return (int)originZ;
    }
}
