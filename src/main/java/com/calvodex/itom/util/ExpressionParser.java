/*
 * Turns an infix expression into a comma-separated postfix string, then evaluates that string on a
 * value stack. convert_toPostFix runs a shunting-yard pass and records each non-numeric operand in
 * variablesHash. evaluateExpression resolves operands through that same table, so both calls run
 * on one instance, conversion first. getOIDsFromExpression lists the operand names an expression
 * uses. Failures are logged through err_msg and returned as null.
 */
package com.calvodex.itom.util;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExpressionParser implements Serializable {

	/**
	 * Operand names from the last conversion; replaced on each convert_toPostFix call and read by
	 * evaluateExpression.
	 */
	private Hashtable variablesHash;
	
	/**
	 * Convert the given expression such that it can be evaluated using stack technique
	 * @return String
	 */
	public String convert_toPostFix(String expression) {
		
		
    	variablesHash = new Hashtable();
    	Stack operStack = new Stack();
	    // '#' is the bottom sentinel with priority 0, so every popping loop stops on it.
	    operStack.push("#");
	    StringBuffer sb = new StringBuffer();
	    String prePeek = ""; 
	    String ch = "";
		boolean unaryFlag = false;
		boolean firstToken = true;
		boolean operFlag = false;
		boolean left_Paren = false;
		
		// Delimiters come back as tokens of their own, but spaces are not delimiters and stay
		// inside operands. The appended '#' flushes the stack, and a '#' already in the input ends
		// the loop early.
		StringTokenizer expr = new StringTokenizer(expression+"#","+-*/^%()<>|:#,",true);
	
		do{
			
			ch = expr.nextToken();
			
			if(ch.equals(" "))
			{
				continue;
			}
			
			if(bi_oper(ch))
			{
				
				prePeek = (String) operStack.pop();
			
				// A '-' at the start, after '(' or after an operator or comma is unary, and the
				// sign waits for the next operand, so "-5" yields "0,5,-,".
				if(ch.equals("-") && (left_Paren || operFlag || firstToken))
				{
					unaryFlag = true;
					operFlag  = false;
					left_Paren = false;
					firstToken  = false;				
					operStack.push(prePeek);
					continue;
				}
					
				// Equal or higher priority leaves first, so "a+b*c" gives "a,b,c,*,+," and "a-b-c"
				// groups from the left as "a,b,-,c,-,".
				while(priority(prePeek) >= priority(ch))
				{
					sb.append(prePeek + ",");
					prePeek = (String) operStack.pop();
				}
				
				operStack.push(prePeek);
				
				// A comma only flushes the operators of its argument and is never stacked, so
				// "max(a,b)" gives "a,b,max,".
				if(!ch.equals(","))
				{
					operStack.push(ch);
				}
				operFlag  = true;
				left_Paren = false;
			}
			else if(spl_oper(ch))
			{
				prePeek = (String) operStack.pop();
				while(priority(prePeek) >= priority(ch))
				{
					sb.append(prePeek + ",");
					prePeek = (String) operStack.pop();
				}
				
				operStack.push(prePeek);
				operStack.push(ch);
				operFlag  = false;
				left_Paren = false;
			}
			else if(ch.equals("("))
			{
				// A unary minus before a group emits 0 and stacks '-' under the '(', so "-(a)"
				// gives "0,a,-,".
				if(unaryFlag)
				{
					sb.append("0,");
					operStack.push("-");
					unaryFlag = false;
				}

				operStack.push(ch);
				operFlag  = false;
				left_Paren = true;
			}
			else if(ch.equals(")"))
			{
		    	
				prePeek = (String) operStack.pop();
				
				while(!prePeek.equals("("))
				{
						sb.append(prePeek + ",");
					prePeek = (String) operStack.pop();
				}
				operFlag  = false;
				left_Paren = false;
			}
			else if(ch.equals("#"))
			{
		    	
				prePeek = (String) operStack.pop();
				
				while(!prePeek.equals("#"))
				{
						sb.append(prePeek + ",");
					prePeek = (String) operStack.pop();
				}
				operFlag  = false;
				left_Paren = false;
			}
			else
			{
				if(unaryFlag)
				{
					sb.append("0,");	
					sb.append(ch + ",");
					sb.append("-,");
					unaryFlag = false;
				}
				else
				{
					sb.append(ch + ",");
				}
				if(!isNumber(ch))
				{
					variablesHash.put(ch,"");
				}
				operFlag  = false;
				left_Paren = false;
			}
			
			firstToken = false;
		
		} while(!ch.equals("#"));
		return sb.toString();
	}
	
	
	/**
	 * Delimiters are dropped, and max, min, numbers and names starting with '$' are skipped. The
	 * rest is kept in order with repeats, so "a+max(b,2)+$x" gives {"a","b"}.
	 */
	public String[] getOIDsFromExpression (String expr) {
	
		StringTokenizer exprTokens = new StringTokenizer(expr,"+-*/^%()<>|:, ");
		
		Vector oids = new Vector();
		String tok;
		
		while (exprTokens.hasMoreTokens()) {
			tok = exprTokens.nextToken();
			if (spl_oper(tok) || isNumber(tok) || tok.startsWith("$")) {
				continue;
			}
			
			oids.add(tok);
		}
		
		String [] stroids = new String [oids.size()];
		stroids = (String [])oids.toArray(stroids);
		
		return stroids;
	}
	
	/**
	 * Checks whether the token passed contains the special operation that is max / min
	 * @param Token
	 * @return boolean
	 */
	private boolean spl_oper(String token)
	{
		if(token.equals("max"))		return true;
		else if(token.equals("min"))		return true;
		else						return false;
	}
	
	/**
	 * Checks whether the Token contains any operators except for the max/min operation
	 * @param Token
	 * @return boolean
	 */
	private boolean bi_oper(String token)
	{
		
		String validOprTokens = "+-*/^%<>|:,";
		
		if(validOprTokens.indexOf(token) > -1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	
   /**
    * Evaluate the expression.
    * @return Double gives the computed value for the given operation.
    */
	
	public Double evaluateExpression(String postfixForm)
	{
		Stack exprStack = new Stack();
		String token="";
		String val = "";
		String first = "";
		String second = "";
		
		
		
		if(postfixForm==null || postfixForm.equals("") )
		{
			err_msg("String not proper",null);
			return null;
		}
			
		StringTokenizer st = new StringTokenizer(postfixForm,",");
		while(st.hasMoreTokens())
		{
			token = st.nextToken();
			if(isNumber(token))
			{
				exprStack.push(token);
			}
			else if (oper(token))
			{
				// The stack top is the right operand: for "8,2,-," first is "2" and second is "8",
				// giving "6.0".
				first = (String)exprStack.pop();
				second = (String)exprStack.pop();			
				// A null here was pushed by a failed applyArithOperator step, so that error stops
				// evaluation at the next operator.
				if(first==null || second==null)
				{
						err_msg("Null obtained while calculating expression OID",null);
						return null;
				}
					
				exprStack.push(applyArithOperator(first,second,token));
			}
			else
			{
				// Any other token is a variable name, and one missing from the table ends
				// evaluation with null.
				val = (String)variablesHash.get(token);
				if(val==null)
				{
						Object[] args = {token};
						err_msg("Null obtained for {0} during polling",args);
						return null;
				}
				exprStack.push(val);
			}
		}
		// Only the top value is returned; anything left below it is ignored.
		val = (String)exprStack.pop();
		if(val!=null)
		{
			
				return Double.valueOf(val);
		}
		else
		{
			err_msg("Null obtained while calculating expression OID",null);
			return null;
		}				
	}
	
	/**
	 * Computes second op first and returns it as a double string. A parse failure, or a zero
	 * divisor for '/' or '%', logs and returns null.
	 */
	private String applyArithOperator(String first,String second,String op)
	{
		
		double firstValue = 0;
		double secondValue = 0;
		double result = 0;
		
		try
			{
				firstValue = Double.parseDouble(first);
				secondValue = Double.parseDouble(second);
			} 
			catch(NumberFormatException nfe)
			{
				err_msg("NumberFormatException"+nfe.getMessage(),null);
				return null;
			}
		
			if(op.equals("*"))
			{
				result = secondValue*firstValue;
			} 
			else if(op.equals("/"))
			{
				if(firstValue == 0)
				{
					err_msg("Can't Proceed Since a Divide by Zero Operation attempted",null);
					return null;
				}
				result = secondValue/firstValue;
			} 
			else if(op.equals("+"))
			{
				result = secondValue+firstValue;
			} 
			else if(op.equals("-"))
			{
				result = secondValue-firstValue;
			} 
			else if(op.equals("%"))
			{
				if(firstValue == 0)
				{
					err_msg("Can't Proceed Since a Divide by Zero Operation attempted",null);
					return null;
				}
				result = secondValue % firstValue;
			} 
			else if(op.equals(">"))
			{
				// '>' and '<' are shifts and '|' and ':' are bitwise OR and AND, all on values
				// truncated to long, so "8,2,>," gives "2.0" and "6.5,3,:," gives "2.0".
				result = (long)secondValue >> (long)firstValue;
			} 
			else if(op.equals("<"))
			{
				result = (long)secondValue << (long)firstValue;
			} 
			else if(op.equals("|"))
			{
				result = (long)secondValue | (long)firstValue;
			} 
			else if(op.equals(":"))
			{
				result = (long)secondValue & (long)firstValue;
			}
			else if(op.equals("max"))
			{
				result = (firstValue >= secondValue) ? firstValue : secondValue;
			} 
			else if(op.equals("min"))
			{
				result = (firstValue <= secondValue) ? firstValue : secondValue;                
			} 
			else if(op.equals("^"))
			{
				result = Math.pow(secondValue, firstValue);
			}
			
			return String.valueOf(result);
	}
	
	/**
	 * Checks whether the Token contains any operators
	 * @param Token
	 * @return boolean
	 */
	private boolean oper(String token)
	{
		if(bi_oper(token))		return true;
		else if(spl_oper(token))	return true;
		else						return false;
	}
	

	
	 /**
	  * Gives the priority associated with the operator passed
	  * @param String operator for which the priority has to be given
	  * @return int priority for the operator passed
	  */
	private int priority(String tok)
	{
		// Higher numbers bind tighter. The comma sits below every operator, and the markers at 0
		// are never popped by a priority loop.
		if(tok.equals("max") || tok.equals("min"))
			return 6;
		if(tok.equals("<") || tok.equals(">"))
			return 5;
		if(tok.equals("^") || tok.equals("|") || tok.equals(":"))
			return 4;
		if(tok.equals("*") || tok.equals("/") || tok.equals("%"))
			return 3;
		if(tok.equals("+") || tok.equals("-"))
			return 2;
		if(tok.equals(","))
			return 1;			
		if(tok.equals(")") || tok.equals("#") || tok.equals("("))
			return 0;
		else
		{
				Object[] args = {tok};
				err_msg("{0} is invalid operator symbol",args);
				return 0;
		}
	}

	public void err_msg(String errStr,Object[] args)
	{
    		Logger logger = Logger.getLogger("rcout");
    		logger.log(Level.INFO,errStr,args);
	}
	
	
/**
 * Checks whether the passed parameter is a number (whole or decimal) or not.
 * @param Token
 * @return boolean
 */
	public boolean isNumber(String token)
	{
		try 
		{
		    // Whatever Double.parseDouble accepts counts as a number, including "1e3", "NaN" and
		    // "Infinity".
		    Double.parseDouble(token.trim());
		    return true;
		}
		catch (NumberFormatException number) 
		{
	    	return false;
		}
	}
}
