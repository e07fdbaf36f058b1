<%@ page contentType="text/plain; charset=UTF-8" %>
lKM: ${lKM}
currentLayout: ${sessionScope.currentLayout}
trackInventory: ${settings.getValue('trackInventory')}
