/*
 * Adds two ints; the sum wraps on int overflow.
 */
package alriren.test;

public class Test {
	public static final int test(int a, int b){
		return a+b;
	}
}
