/*
 * Evaluates a chain read as condition/result pairs, returning the result after the first
 * even-index condition whose value is nonzero; an odd-length chain ends with a default.
 */
package com.zenronix.lbs.calc.util.expr;

public class IFExpr extends Expr
{
	Expr[] testArray = null;
	IFExpr(Expr[] test)
	{
		this.testArray = test;
	}
	public double value() {
		if(testArray.length%2==0)
		{
			for(int i=0;i<testArray.length;i++)
			{
				if(i%2==0 && testArray[i].value()!=0)
				{
					return testArray[i+1].value();
				}
			}
			return 0d;
		}
		else if(testArray.length%2==1)
		{
			for(int i=0;i<testArray.length;i++)
			{
				if(i%2==0 && i<testArray.length-1 && testArray[i].value()!=0)
				{
					return testArray[i+1].value();
				}
				else if(i%2==0 && i==testArray.length-1)
				{
					// Reached only when the last element sits at an even index with no pair
					// partner and no earlier condition matched, e.g. length 3 with element 0 zero
					// returns element 2.
					return testArray[i].value();
				}
			}
			return 0d;
		}
		return 0d;
	}
}
