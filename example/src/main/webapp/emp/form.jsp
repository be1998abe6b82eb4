<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
    <h1>Nouvel employe</h1>
    <p>${errors}</p>
    <form action="save" method="post" enctype="multipart/form-data">
        Nom <input name="emp.nom" value="${requestScope['emp.nom']}"><br>
        Age <input name="emp.age" value="${requestScope['emp.age']}"><br>
        Naissance <input type="date" name="emp.naissance" value="${requestScope['emp.naissance']}"><br>
        CV <input type="file" name="fichier"><br>
        <button>Enregistrer</button>
    </form>
</body>
</html>
