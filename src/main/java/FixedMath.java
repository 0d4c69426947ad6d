/**
 * Fixed-point arithmetic on plain ints, where a value v is stored as v times 2^shift and every
 * method assumes the same shift. The static block sets 7 bits at class load, so one becomes 128
 * and pi and e become the 12-bit values shifted right by shiftRemainder. The degree constants
 * further down are initialised after that block, so they use 7 bits as well, and later
 * setPrecision calls do not rescale them. multiply and divide take a shortcut for whole-number
 * operands. Otherwise they work on magnitudes and drop precision while the operands are too large.
 * sin, asin, atan and atan2 build on them with polynomial approximations.
 */
public abstract class FixedMath
{
  private static int shift = 12;
  private static int digitCount = 4;
  private static int one = 4096;
  private static int fracMask = 4095;
  private static int decimalScale = 10000;
  private static int shiftRemainder = 0;
  private static int piFixed = 12868;
  private static int[] powersOfE = { one,//e^0
                                     11134,//e^1
                                     30266,//e^2
                                     82270,//e^3
                                     223636//e^4
                                   };

  public static int pi = piFixed;
  public static int eValue = powersOfE[1];

  static
  {
    setPrecision(7);
  }

  /**
   * Bits outside 0 to 12 change nothing and return the current digitCount. The loop counts the
   * decimal digits of one: at 7 bits it goes 128, 12, 1, 0, so digitCount is 3 and decimalScale is
   * 1000.
   */
  public static final int setPrecision(int bits)
  {
    if (bits > 12 || bits < 0)
    {
      return digitCount;
    }
    shift = bits;
    one = 1 << bits;
    shiftRemainder = 12 - bits;

    digitCount = 0;
    decimalScale = 1;
    fracMask = one - 1;
    pi = piFixed >> shiftRemainder;
    eValue = powersOfE[1] >> shiftRemainder;

    int count = one;
    while (count != 0)
    {
      count /= 10;
      digitCount += 1;
      decimalScale *= 10;
    }
    return digitCount;
  }

  /**
   * Adds 0.5 before the arithmetic shift, so halves round up. At 7 bits, 1.5 (192) becomes 256 and
   * gives 2, while -1.5 (-192) becomes -128 and gives -1.
   */
  public static final int toInt(int fixed)
  {
    return roundTo(fixed, 0) >> shift;
  }

  public static final int toFixed(int integer)
  {
    return integer << shift;
  }

  public static final int max(int p1, int p2)
  {
    return p1 >= p2 ? p1 : p2;
  }

  public static final int min(int p1, int p2)
  {
    return p2 >= p1 ? p1 : p2;
  }

  /**
   * Adds 5 / 10^(decimals+1) in fixed point: decimals 0 adds 0.5 and decimals 1 adds 0.05.
   */
  public static final int roundTo(int fixed, int decimals)
  {
    int decimal = 10;
    int i = 0;
    while (i < decimals)
    {
      decimal *= 10;
      i += 1;
    }
    return fixed + divide(toFixed(5), toFixed(decimal));
  }

  public static final int multiply(int r1, int r2)
  {
    boolean isNegative = false;
    int s = shift;
    int m = fracMask;

    // When an operand has no fraction bits, shifting it down to an integer and scaling the other
    // operand gives the exact product in one step.
    if ((r1 & m) == 0)
    {
      return (r1 >> s) * r2;
    }
    if ((r2 & m) == 0)
    {
      return r1 * (r2 >> s);
    }
    if ((r1 < 0) && (r2 > 0) || (r1 > 0) && (r2 < 0))
    {
      isNegative = true;
    }
    if (r1 < 0)
    {
      r1 = -r1;
    }
    if (r2 < 0)
    {
      r2 = -r2;
    }

    // While the larger magnitude needs more than 31 - s bits, both operands and the mask lose a
    // bit and s drops. The final shift by shift - s restores the scale at lower precision.
    while (max(r1, r2) >= 1 << 31 - s)
    {
      r1 >>= 1;
      r2 >>= 1;
      m >>= 1;
      s -= 1;
    }
    int total = ((r1 >> s) * (r2 >> s) << s) + // AHighBHigh
                (((r1 & m) * (r2 & m) >> s) + // ALowBLow
                ((r1 & ~m) * (r2 & m) >> s)) + // AHighBLow
                ((r1 & m) * (r2 & ~m) >> s) << shift -
                s; // ALowBHigh

    // A negative sum means the product of the magnitudes wrapped past the int range.
    if (total < 0)
    {
      throw new ArithmeticException("Overflow");
    }
    return isNegative ? -total : total;
  }

  public static final int divide(int r1, int r2)
  {
    boolean isNegative = false;
    int s = shift;
    // Dividing by one returns r1 unchanged. A whole-number divisor uses plain integer division: at
    // 7 bits, divide(640, 1280) is 640 / 10 = 64, that is 5 / 10 = 0.5.
    if (r2 == one)
    {
      return r1;
    }
    if ((r2 & fracMask) == 0)
    {
      return r1 / (r2 >> s);
    }
    if ((r1 < 0) && (r2 > 0) || (r1 > 0) && (r2 < 0))
    {
      isNegative = true;
    }
    if (r1 < 0) r1 = -r1;
    if (r2 < 0) r2 = -r2;

    while (max(r1, r2) >= 1 << 31 - s)
    {
      r1 >>= 1;
      r2 >>= 1;
      s -= 1;
    }
    // r1 is shifted up by s before dividing so that the quotient stays in fixed point. Lowering s
    // first keeps r1 << s within int range.
    int total = (r1 << s) / r2 << shift - s;
    return isNegative ? -total : total;
  }

  public static final int add(int r1, int r2)
  {
    return r1 + r2;
  }

  public static final int subtract(int r1, int r2)
  {
    return r1 - r2;
  }

  public static final int abs(int value)
  {
    return value < 0 ? -value : value;
  }

  public static final int sqrtIterative(int input, int iterations)
  {
    if (input < 0)
    {
      throw new ArithmeticException("Bad Input");
    }
    if (input == 0)
    {
      return 0;
    }
    // Newton's method, starting from (input + 1) / 2. Each pass averages guess and input / guess,
    // and input must not be negative.
    int guess = input + one >> 1;
    for (int i = 0; i < iterations; i += 1)
    {
      guess = guess + divide(input, guess) >> 1;
    }
    if (guess < 0)
    {
      throw new ArithmeticException("Overflow");
    }
    return guess;
  }

  public static final int sqrt(int integer)
  {
    return sqrtIterative(integer, 16);
  }

  public static final int fortyFive = toFixed(45);
  public static final int threeSixty = toFixed(360);
  public static final int twoSeventy = toFixed(270);
  public static final int oneEighty = toFixed(180);
  public static final int ninety = toFixed(90);
  public static final int hundred = toFixed(100);
  public static final int thousand = toFixed(1000);
  public static final int ten = toFixed(10);
  public static final int eight = toFixed(8);
  public static final int two = toFixed(2);
  public static final int unit = toFixed(1);
  public static final int initialFrame = toFixed(1);


  public static final int sin(int x1)
  {
    // Converts the radian argument to fixed-point degrees and folds it into -90 to 90 by symmetry.
    // For example, 120 becomes 60 and 300 becomes -60.
    int times = multiply(x1, divide(oneEighty, pi));
    int rem = times % threeSixty;

    if (rem < 0) rem = threeSixty + rem;

    if (rem >= ninety && rem < twoSeventy) rem = oneEighty - rem;
    else if (rem >= twoSeventy && rem < threeSixty) rem = -(threeSixty - rem);

    // Plain integer division by 90 keeps the fixed-point scale, so the result lies between -1 and
    // 1.
    times = rem / 90;

    // polynomial approximation in the square of the scaled angle
    int square = multiply(times, times);
    // The coefficients are 12-bit fixed-point values, shifted right by shiftRemainder to match the
    // current precision.
    rem = multiply(-18 >> shiftRemainder, square) + (326 >> shiftRemainder);
    rem = multiply(rem, square) - (2646 >> shiftRemainder);
    rem = multiply(rem, square) + (6434 >> shiftRemainder);

    return multiply(rem, times);
  }

  public static final int asin(int x1)
  {
    if (abs(x1) > one)
    {
      throw new ArithmeticException("Bad Input");
    }
    boolean negative = x1 < 0;
    if (x1 < 0) x1 = -x1;

    // Evaluates a polynomial in |x1| and returns pi/2 minus sqrt(1 - |x1|) times that polynomial,
    // then restores the sign. Inputs with magnitude above one are rejected.
    int rem = multiply((35 >> shiftRemainder), x1);
    rem -= (146 >> shiftRemainder);
    rem = multiply(rem, x1);
    rem += (347 >> shiftRemainder);
    rem = multiply(rem, x1);
    rem -= (877 >> shiftRemainder);
    rem = multiply(rem, x1);
    rem += (6434 >> shiftRemainder);

    rem = (pi / 2) - multiply(sqrt(one - x1), rem);
    return negative ? -rem : rem;
  }

  public static final int cos(int angle)
  {
    return sin((pi / 2) - angle);
  }

  public static final int atan(int ratio)
  {
    // Uses atan(r) = asin(r / sqrt(1 + r^2)), which keeps the asin argument within -1 to 1.
    return asin(divide(ratio, sqrt(one + multiply(ratio, ratio))));
  }

  /**
   * y is the numerator and x the denominator. A |x| below 40 (about 0.31 at 7 bits) counts as
   * zero.
   */
  public static final int atan2(int y, int x)
  {
    // A negative x adds or subtracts pi to reach the quadrant of y. A zero x gives plus or minus
    // pi/2, or 0 when y is also 0.
    if (x > (-40) && x < 40) x = 0;

    int result;
    if (x > 0) result = atan(divide(y, x));
    else if (x < 0)
    {
      if (y >= 0) result = atan(divide(y, x)) + pi;
      else result = atan(divide(y, x)) - pi;
    }
    else if (x == 0 && y == 0) return 0;
    else result = ((y >= 0) ? pi : -pi) / 2;

    return result;
  }

  public static final int toRadians(int deg)
  {
    // Dividing deg by 180 before multiplying by pi keeps the intermediate value small.
    return multiply(divide(deg, oneEighty), pi);
  }

  public static final int toDegrees(int rad)
  {
    return divide(multiply(rad, oneEighty), pi);
  }

  public static final int round(int value)
  {
    // Subtracts the same 0.5 that toInt adds back, so the net effect is flooring. At 7 bits, 2.7
    // gives 2 and -0.3 gives -1.
    return toInt(value - divide(unit, two));
  }
}
