<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
    <h1>Erreur</h1>
    <p>${errorMessage}</p>
</body>
</html>
