/*
 * Prints one fixed line, which the jar test reads back after launching it.
 */
package demo;

public class Hello
{
	public static void main(String[] args)
	{
		System.out.println("Hello from demo.Hello");
	}
}
