<?php
// legacy http://comment.invalid/php
$base = 'http://php.invalid/api';
$local = "http://localhost/php";
$secure = "https://secure.invalid/php";
