cordova.define('cordova/plugin_list', function(require, exports, module) {
module.exports = // TOP OF MODULE
[
  {
    "id": "cordova-plugin-network-information.network",
    "file": "plugins/cordova-plugin-network-information/www/network.js",
    "pluginId": "cordova-plugin-network-information",
    "clobbers": [
      "navigator.connection"
    ]
  }
];
// BOTTOM OF MODULE
module.exports.metadata = // TOP OF METADATA
{
  "cordova-plugin-network-information": "2.0.2"
};
// BOTTOM OF METADATA
});
