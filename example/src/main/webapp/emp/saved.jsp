<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
    <h1>Employe enregistre</h1>
    <p>${emp.nom}, ${emp.age} ans, ne le ${emp.naissance}</p>
</body>
</html>
