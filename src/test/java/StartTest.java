import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: splash screens, the intro text on the first start, then the main menu. */
public class StartTest
{
	@Test
	public void splashesAndIntroLeadToTheMainMenu() throws Exception
	{
		Phone p = Phone.start();
		try
		{
			assertTrue( "first splash", p.waitState( 124, 5000));
			assertTrue( "second splash after three seconds", p.waitState( 125, 5000));
			p.press( Phone.FIRE);
			assertTrue( "last splash on a key", p.waitState( 123, 2000));
			p.press( Phone.FIRE);
			assertTrue( "intro text", p.waitState( 182, 3000));
			p.press( Phone.FIRE);
			assertTrue( "main menu", p.waitState( 2, 3000));
		}
		finally
		{
			p.stop();
		}
	}
}
