<%@ page contentType="text/plain" %>${a} + ${b} = ${sum}
