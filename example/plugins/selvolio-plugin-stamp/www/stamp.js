exports.now = function () { return Date.now(); };
