// Lists the JDBC driver files found beside the server under each database type of the page, with
// the versions they support; jdbcDriverInfo is written into the page by the server.
window.addEventListener("load", function () {
  for (var type in jdbcDriverInfo) {
    var list = document.getElementById("jars-" + type);
    var info = jdbcDriverInfo[type];
    var lines = info.jars.filter(function (jar) { return jar; }).map(function (jar) { return jar.join(" "); });
    lines.push(info.driverinfo, info.serverinfo);
    lines.filter(function (line) { return line; }).forEach(function (line) {
      var item = document.createElement("li");
      item.textContent = line;
      list.appendChild(item);
    });
  }
});
