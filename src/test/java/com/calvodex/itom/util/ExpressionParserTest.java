/*
 * Unit tests for ExpressionParser: each expression is converted to postfix and then evaluated to a
 * Double, covering precedence, parentheses, unary minus, ^ as power, decimals and division by
 * zero.
 */
package com.calvodex.itom.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ExpressionParserTest {

    private Double evaluate(String expression) {
        ExpressionParser parser = new ExpressionParser();
        return parser.evaluateExpression(parser.convert_toPostFix(expression));
    }

    @Test
    void precedenceParenthesesAndUnaryMinus() {
        assertEquals(14.0, evaluate("2+3*4"));
        assertEquals(20.0, evaluate("(2+3)*4"));
        assertEquals(3.0, evaluate("-2+5"));
        assertEquals(-6.0, evaluate("3*(-2)"));
    }

    @Test
    void caretIsPower() {
        // 2*3^2 gives 18 only if ^ binds tighter than *: 3^2 = 9, then 2*9; (2*3)^2 would give 36.
        assertEquals(18.0, evaluate("2*3^2"));
    }

    @Test
    void decimalLiterals() {
        assertEquals(3.75, evaluate("1.5*2.5"));
    }

    @Test
    void divideByZeroGivesNull() {
        // Division by zero is expected to yield null rather than Infinity.
        assertNull(evaluate("1/0"));
    }
}
